package com.syveza.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syveza.app.ui.theme.Avatar
import com.syveza.app.ui.theme.Pill
import com.syveza.app.ui.theme.ScreenTitle
import com.syveza.app.ui.theme.U
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs

/* Shared pieces of the screens: scaffold, labels, dividers, money. */

/** Back arrow, title and an optional action on top; the content scrolls below. */
@Composable
fun ScreenScaffold(
    title: String,
    onBack: () -> Unit,
    action: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("←", color = U.text, fontSize = 22.sp,
                modifier = Modifier.clip(CircleShape).clickable(onClick = onBack).padding(8.dp))
            Spacer(Modifier.width(6.dp))
            ScreenTitle(title, Modifier.weight(1f))
            action()
        }
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()), content = content)
    }
}

/** Small spaced capitals above a block. */
@Composable
fun Eyebrow(text: String, color: Color) {
    Text(text.uppercase(), color = color, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.6.sp)
}

/** A hairline with [vertical] room above and below, starting [startIndent] in. */
@Composable
fun HDivider(vertical: Dp, startIndent: Dp) {
    Box(Modifier.padding(top = vertical, bottom = vertical, start = startIndent).fillMaxWidth().height(1.dp).background(U.stroke))
}

/** A glyph on a soft square of its colour. */
@Composable
fun GlyphBlock(glyph: String, color: Color) {
    Box(
        Modifier.size(34.dp).clip(RoundedCornerShape(11.dp)).background(color.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center
    ) { Text(glyph, color = color, fontSize = 16.sp, fontWeight = FontWeight.Black) }
}

/** Cents as dollars: 1200 is "$12.00". */
fun money(cents: Int): String = "$%d.%02d".format(cents / 100, cents % 100)

/** Cents as signed dollars: 500 is "+$5.00", -300 is "−$3.00". */
fun signedMoney(cents: Int): String = (if (cents < 0) "−" else "+") + money(abs(cents))

/** Figures of equal width, so amounts and counts line up. */
val Tabular = TextStyle(fontFeatureSettings = "tnum")

/** [Avatar] inside a ring of [ringColor]. */
@Composable
fun RingAvatar(letter: String, brush: Brush, size: Dp, ringColor: Color, ringWidth: Dp) {
    Box(
        Modifier.size(size).border(BorderStroke(ringWidth, ringColor), CircleShape).padding(ringWidth * 2),
        contentAlignment = Alignment.Center
    ) { Avatar(letter, brush, size - ringWidth * 4) }
}

/** An ISO-8601 instant as this phone's clock time, "6:42 AM"; the text itself when it is not one. */
fun clockTime(iso: String): String = runCatching {
    DateTimeFormatter.ofPattern("h:mm a").format(Instant.parse(iso).atZone(ZoneId.systemDefault()))
}.getOrDefault(iso)

/** The first letter, upper-cased; "?" for a blank name. */
fun String.initial(): String = trim().take(1).uppercase().ifEmpty { "?" }

/** A pill tinted in its own colour. */
@Composable
fun StateChip(text: String, color: Color) = Pill(text, color, color.copy(alpha = 0.13f))
