package com.syveza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syveza.app.AppVm
import com.syveza.app.Screen
import com.syveza.app.ui.theme.AccentNames
import com.syveza.app.ui.theme.Chip
import com.syveza.app.ui.theme.GhostButton
import com.syveza.app.ui.theme.GlassCard
import com.syveza.app.ui.theme.LocalAccent
import com.syveza.app.ui.theme.PrimaryButton
import com.syveza.app.ui.theme.SectionLabel
import com.syveza.app.ui.theme.StatCell
import com.syveza.app.ui.theme.Toggle
import com.syveza.app.ui.theme.U
import java.util.Calendar

/* =============================================================================
   MAIN SCREENS — Home / Settings / Stats
   ============================================================================= */

/** Two ghost buttons side by side. */
@Composable
internal fun ButtonPair(left: String, onLeft: () -> Unit, right: String, onRight: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        Box(Modifier.weight(1f)) { GhostButton(left, onClick = onLeft) }
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f)) { GhostButton(right, onClick = onRight) }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// HOME
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun HomeScreen(vm: AppVm) {
    val a = LocalAccent.current
    val dayNames = listOf("Su", "Mo", "Tu", "We", "Th", "Fr", "Sa")
    var goalTitle by rememberSaveable { mutableStateOf("") }
    var goalNote by rememberSaveable { mutableStateOf("") }
    ScreenScaffold("Morning, ${vm.name}", { vm.back() }, action = {
        // The sync state: synced while online, otherwise what waits in the outbox.
        if (vm.online) StateChip("synced", U.mint)
        else StateChip(if (vm.pendingSync > 0) "${vm.pendingSync} waiting" else "offline", U.faint)
    }) {
        if (vm.pendingCheckId != 0 || vm.checkDueAt != null) {
            GlassCard(color = U.sky.copy(alpha = 0.10f)) {
                Text("Still up?", color = U.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("Prove you did not go back to bed.", color = U.dim, fontSize = 12.5.sp)
                Spacer(Modifier.height(10.dp))
                PrimaryButton("I'm up") { vm.passWakeCheck() }
            }
            Spacer(Modifier.height(14.dp))
        }

        Row(Modifier.fillMaxWidth()) {
            GlassCard(Modifier.weight(2f), onClick = { vm.go(Screen.Stats) }) {
                Row {
                    StatCell("${vm.streak}", "streak", Modifier.weight(1f))
                    StatCell("${vm.bestStreak}", "best", Modifier.weight(1f))
                    StatCell("${vm.shields}", "shields", Modifier.weight(1f))
                }
            }
            Spacer(Modifier.width(10.dp))
            GlassCard(Modifier.weight(1f), onClick = { vm.go(Screen.Wallet) }) {
                StatCell(money(vm.walletCents), "wallet", Modifier.fillMaxWidth())
            }
        }

        Spacer(Modifier.height(16.dp))
        SectionLabel("Alarms")
        Spacer(Modifier.height(8.dp))
        vm.alarms.forEach { al ->
            GlassCard(Modifier.padding(bottom = 9.dp), onClick = { vm.editAlarm(al.id) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(AppVm.fmtTime(al.minutes), color = if (al.on) U.text else U.faint, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                        Text("${al.label} · ${al.days.sorted().joinToString(" ") { dayNames[it] }.ifEmpty { "Once" }}",
                            color = U.faint, fontSize = 11.5.sp)
                    }
                    Toggle(al.on) { vm.toggleAlarm(al.id, it) }
                    Spacer(Modifier.width(8.dp))
                    MiniBtn("✕") { vm.deleteAlarm(al.id) }
                }
            }
        }
        PrimaryButton("New alarm") { vm.newAlarm() }

        Spacer(Modifier.height(18.dp))
        SectionLabel("Daily goals · ${vm.goalsDoneToday()} of ${vm.goals.size} done today")
        Spacer(Modifier.height(8.dp))
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        vm.goals.forEach { g ->
            val done = g.doneDay == today
            GlassCard(Modifier.padding(bottom = 9.dp), color = if (done) U.mint.copy(alpha = 0.08f) else null,
                onClick = { vm.toggleGoal(g.id) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (done) "✓" else "○", color = if (done) U.mint else U.faint, fontSize = 16.sp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(g.title, color = U.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text("${g.note} · ${g.streak} in a row", color = U.faint, fontSize = 11.sp)
                    }
                    MiniBtn("✕") { vm.removeGoal(g.id) }
                }
            }
        }
        OutlinedTextField(goalTitle, { goalTitle = it }, Modifier.fillMaxWidth(), label = { Text("New goal") })
        OutlinedTextField(goalNote, { goalNote = it }, Modifier.fillMaxWidth(), label = { Text("Note") })
        Spacer(Modifier.height(8.dp))
        GhostButton("Add goal", highlighted = goalTitle.isNotBlank()) { vm.addGoal(goalTitle, goalNote); goalTitle = ""; goalNote = "" }

        Spacer(Modifier.height(18.dp))
        ButtonPair("Squad", { vm.go(Screen.Squad) }, "Wallet", { vm.go(Screen.Wallet) })
        ButtonPair("Stats", { vm.go(Screen.Stats) }, "Settings", { vm.go(Screen.Settings) })
        GhostButton("Pre-flight for tonight", highlighted = true) { vm.go(Screen.Preflight) }
        Spacer(Modifier.height(20.dp))
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// SETTINGS
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun SettingsScreen(vm: AppVm) {
    val a = LocalAccent.current
    val tick = remember { mutableStateOf(0) }
    ScreenScaffold("Settings", { vm.back() }) {
        GlassCard { with(SettingsProfileCard(vm, a)) { Content() } }

        Spacer(Modifier.height(16.dp))
        SectionLabel("Theme")
        Spacer(Modifier.height(8.dp))
        Row {
            AccentNames.forEachIndexed { i, n ->
                Chip(n, vm.themeIndex == i, Modifier.padding(end = 8.dp)) { vm.updateTheme(i) }
            }
        }

        Spacer(Modifier.height(16.dp))
        GlassCard {
            ToggleRow("Tell my squad", "They see when you clear or snooze.", vm.tellSquad) { vm.updateTell(it) }
            Hairline()
            ToggleRow("Snooze kills the streak", "A paid snooze still sets the streak to zero.", vm.killsStreak) { vm.updateKills(it) }
            Hairline()
            ToggleRow("Wake check", "A ping 3 to 8 minutes after you clear.", vm.wakeCheck) { vm.updateWakeCheck(it) }
            Hairline()
            ToggleRow("Volume ramp", "The alarm starts soft and climbs.", vm.volumeRamp) { vm.updateRamp(it) }
        }

        Spacer(Modifier.height(16.dp))
        SectionLabel("Reliability")
        Spacer(Modifier.height(8.dp))
        GlassCard(onClick = { vm.go(Screen.Permissions) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Permissions check", color = U.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text("→", color = U.faint, fontSize = 14.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        GlassCard { PhoneKillersContent(LocalContext.current, tick) }

        Spacer(Modifier.height(18.dp))
        if (vm.alarmOn) {
            GhostButton("Turn the alarm off") { vm.disarm() }
            Spacer(Modifier.height(10.dp))
        }
        GhostButton("Sign out") { vm.signOut() }
        Spacer(Modifier.height(20.dp))
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// STATS
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun StatsScreen(vm: AppVm) {
    val a = LocalAccent.current
    val days = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH)
    val weeks = (0 until (days + 6) / 7).map { w -> (7 * w + 1..minOf(7 * w + 7, days)).map { vm.month[it] } }
    ScreenScaffold("Stats", { vm.back() }) {
        GlassCard {
            Row {
                StatCell("${vm.streak}", "streak", Modifier.weight(1f))
                StatCell("${vm.bestStreak}", "best", Modifier.weight(1f))
                StatCell("${vm.shields}", "shields", Modifier.weight(1f))
                StatCell("${vm.chainsCleared}", "mornings cleared", Modifier.weight(1f))
            }
        }

        Spacer(Modifier.height(16.dp))
        SectionLabel("This month")
        Spacer(Modifier.height(8.dp))
        GlassCard {
            weeks.forEach { week ->
                Row(Modifier.fillMaxWidth().padding(bottom = 5.dp)) {
                    for (i in 0 until 7) {
                        val s = week.getOrNull(i)
                        val color = when (s) {
                            "clear" -> U.mint; "miss" -> U.alert; "shield" -> U.sky; "snooze" -> a.g1
                            else -> if (i < week.size) U.glass2 else U.glass.copy(alpha = 0f)
                        }
                        Box(Modifier.weight(1f).padding(horizontal = 2.dp).aspectRatio(1f)
                            .clip(RoundedCornerShape(6.dp)).background(color))
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            Text("Mint cleared · red missed · blue shield · accent snoozed", color = U.faint, fontSize = 11.sp)
        }

        Spacer(Modifier.height(16.dp))
        GlassCard {
            // Week i holds days 7i+1..7i+7; misses count missed and snoozed days.
            StreakWeekContent(a, weeks.map { w -> w.count { it == "clear" } },
                weeks.map { w -> w.count { it == "miss" || it == "snooze" } })(this)
        }
        Spacer(Modifier.height(20.dp))
    }
}
