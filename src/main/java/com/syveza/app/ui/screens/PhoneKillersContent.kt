/*
 * Shows a heading, a note about vendor background-app killers and a button that opens this app's
 * system details screen, then bumps a shared counter so composables reading it recompose.
 */
package com.syveza.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syveza.app.ui.theme.GhostButton
import com.syveza.app.ui.theme.U

/**
 * As a ColumnScope extension, it must be called inside a Column, where its children stack
 * vertically.
 */
@Composable
internal fun ColumnScope.PhoneKillersContent(
    context: Context,
    tick: MutableState<Int>,
) {
    Text(
        "Phone-specific killers",
        fontSize = 14.5.sp,
        fontWeight = FontWeight.Bold,
        color = U.text,
    )
    Spacer(Modifier.height(5.dp))
    Text(
        "Xiaomi, Samsung, OnePlus, Huawei and Oppo add their own background-app " +
            "killers on top of Android's. If SyveZa ever misses a morning, add it to " +
            "your phone's protected or auto-start list.",
        fontSize = 12.sp, color = U.faint,
        lineHeight = 17.sp,
    )
    Spacer(Modifier.height(11.dp))
    // The tick increment runs whether or not the settings screen opened, because runCatching
    // swallows any thrown exception.
    GhostButton(
        text = "Open app settings",
        onClick = {
            runCatching {
                // NEW_TASK lets a non-Activity context start the screen; the "package:" URI
                // selects this app's own details page.
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:${context.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            tick.value++
        },
    )
}
