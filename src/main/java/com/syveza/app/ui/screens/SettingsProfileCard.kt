/*
 * Lays out one settings row from AppVm state: an initial-based ring avatar, a text column with
 * name, why and a sync chip, and a fixed-width Edit button. Values are read from vm on each
 * composition, and the button's only effect is a vm.toast call.
 */
package com.syveza.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syveza.app.AppVm
import com.syveza.app.ui.theme.Accent
import com.syveza.app.ui.theme.GhostButton
import com.syveza.app.ui.theme.U

/** Settings: the identity card inside the glass card — ring avatar, name,
 *  why, sync state chip and an "Edit" button that only shows a toast. */
internal class SettingsProfileCard(private val vm: AppVm, private val accent: Accent) {

    /**
     * Declared on ColumnScope, so it can only be called from inside a Column's content.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            RingAvatar(vm.name.initial(), accent.gradient,
                       58.dp, accent.g1.copy(alpha = 0.45f), 2.dp)
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives this column whatever width the avatar, the spacers and the 84dp
            // button leave over.
            Column(Modifier.weight(1f)) {
                // Blank names fall back to a placeholder label instead of showing empty text.
                Text(vm.name.ifBlank { "Riser" }, color = U.text,
                     fontSize = 19.sp, fontWeight = FontWeight.Black,
                     letterSpacing = (-0.4).sp)
                Spacer(Modifier.height(2.dp))
                Text(vm.why.ifBlank { "Pro member" }, color = U.faint, fontSize = 11.5.sp, maxLines = 1)
                Spacer(Modifier.height(8.dp))
                // Online wins over pending work; when offline, a pendingSync of 3 shows "3
                // waiting", while 0 or less shows "offline".
                if (vm.online) StateChip("synced", U.mint)
                else StateChip(
                    if (vm.pendingSync > 0) "${vm.pendingSync} waiting" else "offline",
                    U.faint)
            }
            Spacer(Modifier.width(10.dp))
            GhostButton("Edit", Modifier.width(84.dp), onClick = {
                vm.toast("Name, why and photo — editable from your profile")
            })
        }
    }
}
