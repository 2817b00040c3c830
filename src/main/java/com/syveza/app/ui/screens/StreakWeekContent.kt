/*
 * Draws a weekly bar chart inside a caller's column: a heading, one column per entry of weekClean,
 * then a caption. Each week column stacks its count, a clean bar scaled by that count, an optional
 * miss bar read from weekMiss at the same index, and a one-based week label. Only weekClean
 * decides how many weeks appear. Extra weekMiss entries are ignored, and missing ones count as
 * zero. The class holds just its constructor values and is called like a function through invoke.
 */
package com.syveza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syveza.app.ui.theme.Accent
import com.syveza.app.ui.theme.U

internal class StreakWeekContent(
    private val accent: Accent,
    private val weekClean: List<Int>,
    private val weekMiss: List<Int>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) { with(columnScope) {
            Eyebrow("Clean mornings per week", accent.g1)
            Spacer(Modifier.height(14.dp))
            // Bottom alignment in the row, at least 74dp and as tall as its fullest week, keeps the
            // week labels on one baseline while bar heights differ.
            Row(
                Modifier.fillMaxWidth().heightIn(min = 74.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                weekClean.forEachIndexed { i, c ->
                    val m = weekMiss.getOrElse(i) { 0 }
                    // weight(1f) on each week splits the row width evenly, whatever the week
                    // count.
                    Column(Modifier.weight(1f).padding(horizontal = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        // A zero count is still printed, but in the faint colour.
                        Text("$c", color = if (c > 0) U.text else U.faint,
                            fontSize = 11.sp, fontWeight = FontWeight.Black, style = Tabular)
                        Spacer(Modifier.height(5.dp))
                        // clean portion
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height((6 + 40 * (c / 7f)).dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(
                                    if (c > 0) accent.gradientV
                                    else Brush.verticalGradient(listOf(U.glass2, U.glass2))
                                ),
                        )
                        // miss portion
                        if (m > 0) {
                            Spacer(Modifier.height(3.dp))
                            // Height is 3 + 8·m/7 dp: m = 2 gives about 5.3dp and m = 7 gives
                            // 11dp.
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height((3 + 8 * (m / 7f)).dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(U.alert.copy(alpha = 0.7f)),
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        Text("W${i + 1}", color = U.faint, fontSize = 9.5.sp)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "Bars are cleared mornings; the red foot is misses. Weeks that stay full are the ones that turn into months.",
                color = U.faint, fontSize = 11.5.sp, lineHeight = 16.sp,
            )
    } }
}
