/*
 * Renders an alarm-time picker as a centered column, with the current time from vm.alarmMinutes in
 * large type and tappable rows above and below that preview the value five minutes earlier and
 * later. Tapping a row calls vm.bumpTime with -5 or +5. All three labels are formatted by
 * AppVm.fmtTime from vm.alarmMinutes, so they stay in step whenever it changes and the screen
 * recomposes.
 */
package com.syveza.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syveza.app.AppVm
import com.syveza.app.ui.theme.U

/**
 * The ColumnScope receiver means this can only be called inside a caller's Column; it adds one
 * nested full-width Column of its own.
 */
@Composable
internal fun ColumnScope.AlarmContent(vm: AppVm) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Top preview = -5 min, big center = current, bottom preview = +5 min.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .clickable { vm.bumpTime(-5) }
                .padding(vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            Text("▲", color = U.faint, fontSize = 9.sp)
            Spacer(Modifier.width(8.dp))
            // The offset is applied before formatting, so with alarmMinutes 420 this row formats
            // 415.
            Text(AppVm.fmtTime(vm.alarmMinutes - 5), color = U.faint, fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = (-0.5).sp, maxLines = 1)
        }
        Text(
            AppVm.fmtTime(vm.alarmMinutes),
            color = U.text, fontSize = 62.sp,
            fontWeight = FontWeight.Black, letterSpacing = (-2.5).sp,
            textAlign = TextAlign.Center,
            softWrap = false, maxLines = 1,
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)
        )
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .clickable { vm.bumpTime(+5) }
                .padding(vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            Text("▼", color = U.faint, fontSize = 9.sp)
            Spacer(Modifier.width(8.dp))
            Text(AppVm.fmtTime(vm.alarmMinutes + 5), color = U.faint, fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = (-0.5).sp, maxLines = 1)
        }
        Spacer(Modifier.height(10.dp))
        // This caption is a fixed string that reads no state, so it does not change with the time.
        Text(
            "consistent beats early",
            color = U.faint, fontSize = 11.5.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
