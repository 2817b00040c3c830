/*
 * Builds four settings screens: alarm time and options, the wake-task chain, the stakes, and a
 * night-before checklist. They share a few small row and button widgets. Every screen reads its
 * values from AppVm on each composition and sends each edit straight back through a vm method, so
 * the screens keep no copy of the settings. The one exception is the checklist's local fixed flag.
 * Moving between screens goes through vm.go and vm.back inside ScreenScaffold, and system settings
 * pages are launched through one helper that drops any launch failure.
 */
package com.syveza.app.ui.screens

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syveza.app.AppVm
import com.syveza.app.Screen
import com.syveza.app.TASKS
import com.syveza.app.alarm.AlarmScheduler
import com.syveza.app.taskOf
import com.syveza.app.ui.theme.Chip
import com.syveza.app.ui.theme.GhostButton
import com.syveza.app.ui.theme.GlassCard
import com.syveza.app.ui.theme.LocalAccent
import com.syveza.app.ui.theme.PrimaryButton
import com.syveza.app.ui.theme.SectionLabel
import com.syveza.app.ui.theme.Toggle
import com.syveza.app.ui.theme.U

/* =============================================================================
   CONFIGURE SCREENS — Alarm / Chain / Penalty / Preflight
   ============================================================================= */

@Composable
internal fun Hairline() {
    // Draws a one-dp line across the full width in the stroke colour, used between rows inside a
    // single card.
    Box(Modifier.fillMaxWidth().height(1.dp).background(U.stroke))
}

/**
 * Shows a label and an optional subtitle on the left and a Toggle on the right. The row holds no
 * state of its own: on must come from caller state and onChange must update it, or the switch will
 * not move.
 */
@Composable
internal fun ToggleRow(label: String, sub: String?, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all the width the Toggle leaves, and the end padding
        // keeps long subtitles from touching the switch.
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(label, color = U.text, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
            // The subtitle and its 2 dp gap are drawn only when sub is non-null, so a null sub
            // gives a single-line row.
            if (sub != null) { Spacer(Modifier.height(2.dp)); Text(sub, color = U.faint, fontSize = 11.5.sp, lineHeight = 16.sp) }
        }
        Toggle(on, onChange)
    }
}

/**
 * Draws a fixed 29 dp square button. clip comes before background, border and clickable, so the
 * fill and the touch ripple both follow the 10 dp rounded corners.
 */
@Composable
internal fun MiniBtn(label: String, onClick: () -> Unit) {
    Box(
        Modifier.size(29.dp).clip(RoundedCornerShape(10.dp)).background(U.glass2)
            .border(BorderStroke(1.dp, U.stroke), RoundedCornerShape(10.dp))
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) { Text(label, color = U.dim, fontSize = 11.sp) }
}

/**
 * Draws a radio indicator in the current accent: a filled accent disc with a small onAccent dot
 * when on, and a glass fill with a stroke border when off.
 */
@Composable
private fun RadioDot(on: Boolean) {
    val a = LocalAccent.current
    Box(
        Modifier.size(21.dp).clip(CircleShape)
            .background(if (on) a.g1 else U.glass2)
            .border(BorderStroke(1.dp, if (on) a.g1 else U.stroke), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        if (on) Box(Modifier.size(8.dp).clip(CircleShape).background(a.onAccent))
    }
}

/**
 * Draws a label row with a caller-supplied trailing slot on the right, used by the night-before
 * checklist.
 */
@Composable
private fun CheckRow(
    label: String,
    sub: String? = null,
    onClick: (() -> Unit)? = null,
    trailing: @Composable () -> Unit
) {
    Row(
        Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(label, color = U.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            if (sub != null) Text(sub, color = U.faint, fontSize = 11.5.sp)
        }
        // trailing is placed after the weighted column, so it always sits at the right edge.
        trailing()
    }
}

/**
 * Starts the settings page for the given action. FLAG_ACTIVITY_NEW_TASK allows the launch from a
 * non-Activity context. runCatching discards any exception, for example when no activity handles
 * the action, so a failed tap simply does nothing.
 */
private fun openSettingsAction(ctx: Context, action: String) {
    runCatching { ctx.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/**
 * Turns a dest id into its display label. Any value other than "charity" or "pot", including
 * "anti", gives "Anti-charity".
 */
private fun destLabelOf(d: String) = when (d) {
    "charity" -> "Charity"; "pot" -> "Squad scoreboard"; else -> "Anti-charity"
}

// ─────────────────────────────────────────────────────────────────────────────
// ALARM SETTINGS
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun AlarmScreen(vm: AppVm) {
    val a = LocalAccent.current
    val ctx = LocalContext.current
    // Read as a plain value on each composition, not as observed state. A permission granted in
    // Settings therefore shows up only when the screen next recomposes, and this value alone
    // decides whether the warning card appears.
    val exactOk = AlarmScheduler.canScheduleExact(ctx)
    // Holds weekday indices. Chip i counts as selected when i is contained in this collection.
    val days = vm.repeatDays
    // Position is the day index passed to toggleDay, with Sunday at 0 and Saturday at 6.
    val dayNames = listOf("Su", "Mo", "Tu", "We", "Th", "Fr", "Sa")
    val sounds = listOf("Sunrise FM", "Classic bell", "Absolute chaos")

    // The trailing lambda is the scrolling body, and the back arrow calls vm.back.
    ScreenScaffold("Alarm", { vm.back() }) {
        GlassCard(padding = 18.dp, color = a.g1.copy(alpha = 0.06f)) {
            // big number clock
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // fmtTime renders the alarmMinutes count as the large clock text.
                Text(
                    AppVm.fmtTime(vm.alarmMinutes), color = U.text, fontSize = 40.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                Column(Modifier.padding(start = 18.dp)) {
                    // Passes the shifted minute count exactly as computed, with no wrap here, so
                    // any range rule must live in updateTime.
                    MiniBtn("+5", { vm.updateTime(vm.alarmMinutes + 5) })
                    Spacer(Modifier.height(4.dp))
                    MiniBtn("−5", { vm.updateTime(vm.alarmMinutes - 5) })
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        GlassCard {
            // weekday chips
            Row(Modifier.fillMaxWidth()) {
                for ((i, d) in dayNames.withIndex()) {
                    Chip(d, selected = i in days, modifier = Modifier.weight(1f)) { vm.toggleDay(i) }
                    // Adds a gap after every chip except index 6, so gaps fall only between chips.
                    // With weight(1f) on each chip, the seven share the width equally.
                    if (i < 6) Spacer(Modifier.width(5.dp))
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        // Tapping the whole card opens the chain builder.
        GlassCard(onClick = { vm.go(Screen.Chain) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Wake chain", color = U.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // Maps each task id through taskOf and joins the labels with arrows, so a
                    // two-task chain reads as "A → B". An empty chain gives an empty line.
                    Text(vm.chain.joinToString(" → ") { taskOf(it).label }, color = U.faint, fontSize = 11.5.sp)
                }
                Text("→", color = U.faint, fontSize = 14.sp)
            }
        }

        Spacer(Modifier.height(10.dp))
        // Tapping opens the stakes screen. The summary below reflects vm.stake and vm.dest as they
        // stand when drawn.
        GlassCard(onClick = { vm.go(Screen.Penalty) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Stakes", color = U.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // The first "$" is a literal dollar sign and the next starts the template. A
                    // stake of 10 with dest "pot" reads "$10 · Squad scoreboard".
                    Text("$${vm.stake} · ${destLabelOf(vm.dest)}", color = U.faint, fontSize = 11.5.sp)
                }
                Text("→", color = U.faint, fontSize = 14.sp)
            }
        }

        Spacer(Modifier.height(14.dp))
        GlassCard {
            // updateModifiers always takes all four flags at once. Each toggle puts its new value
            // in its own position and re-sends the current values of the others. Turning escalate
            // on, for example, sends (winddown, true, rainCheck, skip). skip has no toggle here
            // and is passed through unchanged.
            ToggleRow(
                "☾ Wind-down",
                "Dims screens from 21:30 · low light",
                vm.winddown
            ) { vm.updateModifiers(it, vm.escalate, vm.rainCheck, vm.skip) }
            Hairline()
            ToggleRow(
                "Alarm missed? Penalty escalates",
                "Miss it and the stake doubles. Repeat offenders get weirder punishments.",
                vm.escalate
            ) { vm.updateModifiers(vm.winddown, it, vm.rainCheck, vm.skip) }
            Hairline()
            ToggleRow(
                "Rain check",
                "Allow one postponement per week — max 10 min.",
                vm.rainCheck
            ) { vm.updateModifiers(vm.winddown, vm.escalate, it, vm.skip) }
            Hairline()
            Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
                Text("Alarm sound", color = U.text, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                // Lists the sound options inside a nested card. Tapping anywhere on a row stores
                // that entry's name through updateSound.
                GlassCard(radius = 14.dp, padding = 10.dp, modifier = Modifier.fillMaxWidth()) {
                    // Selection is stored by name, so reordering entries keeps a saved choice.
                    sounds.forEach { s ->
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable { vm.updateSound(s) }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The dot is on only when the stored name exactly equals this entry. A
                            // stored name missing from the list leaves every dot off.
                            RadioDot(vm.sound == s)
                            Spacer(Modifier.width(10.dp))
                            Text(s, color = U.text, fontSize = 13.5.sp, modifier = Modifier.weight(1f))
                            // The play mark is plain text with no handler of its own, so tapping
                            // it falls through to the row and selects the sound.
                            Text("▶", color = U.faint, fontSize = 11.sp)
                        }
                    }
                }
            }
        }

        // The warning card appears only when exact alarms cannot currently be scheduled.
        if (!exactOk) {
            Spacer(Modifier.height(14.dp))
            GlassCard(color = U.alert.copy(alpha = 0.10f)) {
                Text(
                    "⚠ For an alarm that always rings, allow exact alarms and battery-unrestricted operation.",
                    color = U.text, fontSize = 12.5.sp
                )
                Spacer(Modifier.height(8.dp))
                // Opens the system page where exact-alarm scheduling is granted, through the
                // helper that drops launch failures.
                GhostButton("Fix alarm reliability →") { openSettingsAction(ctx, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM) }
            }
        }

        Spacer(Modifier.height(16.dp))
        // Passes 10 to testRing, matching the "10 s" in the label.
        GhostButton("Run reliability test — rings in 10 s") { vm.testRing(10) }
        Spacer(Modifier.height(10.dp))
        // armDaily runs before back, so the alarm is armed from the current settings before the
        // screen is left.
        PrimaryButton("Save alarm") { vm.armDaily(); vm.back() }
        Spacer(Modifier.height(20.dp))
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// CHAIN BUILDER
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun ChainScreen(vm: AppVm) {
    val a = LocalAccent.current
    // Sets the seconds estimated per task. Any difficulty other than "easy" or "hard" falls to 55,
    // the same as "normal".
    val per = when (vm.difficulty) { "easy" -> 35; "hard" -> 80; else -> 55 }
    // Total estimated seconds. For example, three tasks on hard give 3 × 80 = 240.
    val est = vm.chain.size * per
    // 240 seconds shows as "~4m 0s" and 70 as "~1m 10s". Anything under a minute stays in seconds,
    // so one easy task reads "~35s" and an empty chain "~0s".
    val estStr = if (est >= 60) "~${est / 60}m ${est % 60}s" else "~${est}s"
    // Each preset pairs a name with task ids. Its chip is selected only when the chain equals that
    // list exactly, order included.
    val presets = listOf(
        "Speed run" to listOf("math", "shake"),
        "Zen start" to listOf("speak", "type"),
        "Deep sleeper" to listOf("speak", "math", "qr", "steps"),
        "Gym morning" to listOf("shake", "steps", "type")
    )
    // The estimate appears in the scaffold's action slot and again under the difficulty picker.
    ScreenScaffold("Wake chain", { vm.back() }, action = {
        Text(estStr, color = U.faint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }) {
        Text(
            "Stack up to 4 tasks. You'll clear them in order — no skips, no snooze.",
            color = U.dim, fontSize = 13.sp, lineHeight = 19.sp
        )
        Spacer(Modifier.height(16.dp))
        SectionLabel("Your chain")
        Spacer(Modifier.height(8.dp))
        // Always draws four slots, filled ones first, followed by numbered placeholders. Only
        // indices 0 to 3 of the chain are drawn.
        for (i in 0 until 4) {
            // getOrNull returns null past the end of the chain, which selects the placeholder
            // branch.
            val t = vm.chain.getOrNull(i)
            if (t != null) {
                val def = taskOf(t)
                GlassCard(Modifier.padding(bottom = 9.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(30.dp).clip(RoundedCornerShape(10.dp)).background(a.g1.copy(alpha = 0.16f)),
                            contentAlignment = Alignment.Center
                        ) { Text("${i + 1}", color = a.g1, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                        Spacer(Modifier.width(10.dp))
                        Text(def.emo, fontSize = 16.sp)
                        Spacer(Modifier.width(8.dp))
                        Text(def.label, color = U.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        // Up and down pass -1 and +1 with no check at the ends, so ↑ on slot 1
                        // still calls moveTask(0, -1). Bounds handling belongs to moveTask.
                        MiniBtn("↑", { vm.moveTask(i, -1) })
                        Spacer(Modifier.width(5.dp))
                        MiniBtn("↓", { vm.moveTask(i, 1) })
                        Spacer(Modifier.width(5.dp))
                        // Removes by position rather than by id.
                        MiniBtn("✕", { vm.removeTask(i) })
                    }
                }
            } else {
                // Marks a free slot on a transparent card. Numbering continues after the filled
                // slots, so a two-task chain shows placeholders 3 and 4.
                GlassCard(
                    Modifier.padding(bottom = 9.dp),
                    padding = 18.dp,
                    color = Color.Transparent
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(30.dp).clip(RoundedCornerShape(10.dp)).background(U.glass), contentAlignment = Alignment.Center) {
                            Text("${i + 1}", color = U.faint, fontSize = 12.sp)
                        }
                        Spacer(Modifier.width(10.dp))
                        Text("＋  Add task ${i + 1}", color = U.faint, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        SectionLabel("Quick routines")
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.Top
        ) {
            for ((name, ids) in presets) {
                // Replaces the whole chain with the preset's list in one call.
                Chip(name, selected = vm.chain == ids, modifier = Modifier.padding(end = 8.dp)) { vm.updateChain(ids) }
            }
        }
        Spacer(Modifier.height(18.dp))
        SectionLabel("Task library")
        Spacer(Modifier.height(8.dp))
        // chunked(2) splits the library into rows of two. An odd count leaves a final row holding
        // one task.
        for (row in TASKS.chunked(2)) {
            Row(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
                row.forEachIndexed { idx, d ->
                    if (idx > 0) Spacer(Modifier.width(10.dp))
                    // Membership is by id. A task already in the chain gets a tinted card and a
                    // mint ✓ instead of ＋.
                    val inChain = vm.chain.contains(d.id)
                    GlassCard(
                        Modifier.weight(1f),
                        padding = 14.dp,
                        color = if (inChain) Color(0x0AFFFFFF) else null,
                        onClick = { vm.addTask(d.id) }
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(d.emo, fontSize = 17.sp)
                            Spacer(Modifier.width(8.dp))
                            Column(Modifier.weight(1f)) {
                                Text(d.label, color = U.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                Text(d.desc, color = U.faint, fontSize = 10.5.sp)
                            }
                            Text(if (inChain) "✓" else "＋", color = if (inChain) U.mint else U.faint, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // For a lone card, a gap plus an empty weighted spacer stand in for the missing
                // second card, so it keeps half the width instead of stretching.
                if (row.size == 1) {
                    Spacer(Modifier.width(10.dp))
                    Spacer(Modifier.weight(1f))
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        SectionLabel("Difficulty")
        Spacer(Modifier.height(8.dp))
        GlassCard(radius = 18.dp, padding = 5.dp) {
            Row {
                // The values are stored lowercase, and replaceFirstChar builds the label, so
                // "normal" shows as "Normal".
                listOf("easy", "normal", "hard").forEach { d ->
                    val on = vm.difficulty == d
                    Box(
                        Modifier.weight(1f)
                            .clip(RoundedCornerShape(13.dp))
                            .background(if (on) a.g1 else Color.Transparent)
                            .clickable { vm.updateDifficulty(d) }
                            .padding(vertical = 9.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            d.replaceFirstChar { it.uppercase() },
                            color = if (on) a.onAccent else U.faint,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Harder tasks take longer and refuse shortcuts. Estimated run: $estStr",
            color = U.faint, fontSize = 11.5.sp, lineHeight = 16.sp
        )

        Spacer(Modifier.height(18.dp))
        // Starts the chain at once, passing true to startChain.
        GhostButton("▶ Practice this chain now", Modifier, true) { vm.startChain(true) }
        Spacer(Modifier.height(10.dp))
        // Every edit on this screen already reached vm as it was made, so saving only shows a
        // toast and goes back.
        PrimaryButton("Save chain") { vm.toast("Chain saved. Tomorrow won't know what hit it."); vm.back() }
        Spacer(Modifier.height(20.dp))
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// PENALTY / STAKES SETUP
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun PenaltyScreen(vm: AppVm) {
    val a = LocalAccent.current
    ScreenScaffold("Stakes", { vm.back() }) {
        GlassCard(padding = 20.dp, color = a.g1.copy(alpha = 0.06f)) {
            Text("POT", color = U.faint, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Row(verticalAlignment = Alignment.Bottom) {
                // The first $ is a literal dollar sign. A stake of 10 reads "$10".
                Text("$${vm.stake}", color = U.text, fontSize = 40.sp, fontWeight = FontWeight.Bold, letterSpacing = (-1).sp)
                Spacer(Modifier.width(9.dp))
                Text("if you bail", color = U.faint, fontSize = 11.sp, modifier = Modifier.padding(bottom = 8.dp))
            }
            Row(Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                // Steps are −5, −1 and +1, passed on unclamped. Any floor or ceiling on the stake
                // lives in updateStake.
                MiniBtn("−5", { vm.updateStake(vm.stake - 5) })
                Spacer(Modifier.width(6.dp))
                MiniBtn("−1", { vm.updateStake(vm.stake - 1) })
                Spacer(Modifier.weight(1f))
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("↻  drag the count", color = U.faint, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
                }
                Spacer(Modifier.weight(1f))
                MiniBtn("+", { vm.updateStake(vm.stake + 1) })
            }
        }

        Spacer(Modifier.height(16.dp))
        SectionLabel("Where the money goes")
        Spacer(Modifier.height(8.dp))
        // Each Triple holds the id stored in vm.dest, then the label and the subtitle. A card is
        // selected when dest equals its id, and the same ids drive destLabelOf on the alarm
        // screen.
        listOf(
            Triple("charity", "Charity", "GiveDirectly — your worst mornings do good"),
            Triple("pot", "Squad scoreboard", "Pot keeps score, cash still goes to charity"),
            Triple("anti", "Anti-charity", "A cause you can't stand. Ultimate motivation.")
        ).forEach { (id, label, sub) ->
            val on = vm.dest == id
            GlassCard(
                Modifier.padding(bottom = 9.dp),
                color = if (on) a.g1.copy(alpha = 0.13f) else null,
                onClick = { vm.updateDest(id) }
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(label, color = U.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(sub, color = U.faint, fontSize = 11.sp)
                    }
                    RadioDot(on)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        GlassCard {
            // Turning the switch on sets cashOn and opens the warning dialog. Turning it off only
            // clears cashOn.
            ToggleRow("Cash penalty (Stripe)", "Auto-charge a card on a fail. Cancel inside 10 min.", vm.cashOn) { on ->
                if (on) { vm.setCashOn(true); vm.setShowCashWarn(true) } else { vm.setCashOn(false) }
            }
        }
        // The dialog shows while showCashWarn is true. Both dismissing and OK only hide it, and
        // cashOn stays on.
        if (vm.showCashWarn) {
            AlertDialog(
                onDismissRequest = { vm.setShowCashWarn(false) },
                confirmButton = { TextButton({ vm.setShowCashWarn(false) }) { Text("OK") } },
                title = { Text("Cash penalty") },
                text = { Text("A card is charged on a failed morning. You can cancel inside 10 minutes.") }
            )
        }
        Spacer(Modifier.height(14.dp))
        GlassCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🤝 ", fontSize = 14.sp)
                Text("Forfeit = bet against yourself", color = U.text, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            }
            Text(
                "Wager $5 on failing in the squad — losers send winners a coffee.",
                color = U.faint, fontSize = 11.5.sp, modifier = Modifier.padding(top = 4.dp, bottom = 8.dp)
            )
            // Toggles the bet between 0 and 5. A positive amount is cleared to 0, zero becomes 5,
            // and the label then reads "$5 wagered".
            GhostButton(if (vm.betAmt > 0) "$${vm.betAmt} wagered" else "Place a $5 bet") { vm.setBetAmt(if (vm.betAmt > 0) 0 else 5) }
        }
        Spacer(Modifier.height(16.dp))
        // As on the chain screen, every edit was applied immediately, so saving only shows a toast
        // and leaves.
        PrimaryButton("Save stakes") { vm.toast("Stakes armed. Sleep tight — but not too tight."); vm.back() }
        Spacer(Modifier.height(20.dp))
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// NIGHT BEFORE PRE-FLIGHT
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun PreflightScreen(vm: AppVm) {
    val ctx = LocalContext.current
    // Read fresh on each composition. It decides whether the exact-alarm row shows ✓ or offers a
    // fix.
    val exactOk = AlarmScheduler.canScheduleExact(ctx)
    // set once the user has opened one of the fix-it settings pages
    var fixed by remember { mutableStateOf(false) }
    ScreenScaffold("Pre-flight", { vm.back() }, action = {
        Text(AppVm.fmtTime(vm.alarmMinutes), color = U.dim, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }) {
        // remember keeps fixed across recompositions but resets it to false whenever the screen is
        // composed anew. It turns true when a fix row is tapped, whether or not anything was
        // granted, and this switches the card to mint with "Systems go".
        GlassCard(color = (if (fixed) U.mint else LocalAccent.current.g1).copy(alpha = 0.10f)) {
            Text(if (fixed) "🚀" else "🛫", fontSize = 28.sp)
            Text(if (fixed) "Systems go" else "Almost ready", color = U.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(
                if (fixed) "All clear. Do nothing tonight."
                else "Two minutes now saves a dead, lonely morning later.",
                color = U.dim, fontSize = 12.5.sp
            )
        }
        Spacer(Modifier.height(14.dp))
        GlassCard {
            CheckRow(
                "Allow exact alarm",
                "Required for a rock-solid wake-up.",
                onClick = if (exactOk) null else ({
                    openSettingsAction(ctx, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                    fixed = true
                })
            ) {
                Text(
                    if (exactOk) "✓" else "Fix →",
                    color = if (exactOk) U.mint else U.alert, fontSize = 12.sp, fontWeight = FontWeight.Bold
                )
            }
            Hairline()
            // Stays tappable at all times and always shows the same faint "Fix →". A tap opens the
            // battery optimisation settings list and sets fixed.
            CheckRow(
                "Allow battery optimisation exemption",
                "Stops Android from killing the alarm in the dead of night.",
                onClick = {
                    openSettingsAction(ctx, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    fixed = true
                }
            ) {
                Text("Fix →", color = U.faint, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(14.dp))
        GlassCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("📤 ", fontSize = 14.sp)
                Text("Squad notification", color = U.text, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            }
            // The message embeds the same formatted alarm time shown in the header.
            Text("Your squad will see you set a ${AppVm.fmtTime(vm.alarmMinutes)} alarm. Accountability > privacy.", color = U.faint, fontSize = 11.5.sp, modifier = Modifier.padding(top = 4.dp))
            Row(Modifier.fillMaxWidth().padding(top = 10.dp)) {
                Box(Modifier.weight(1f)) {
                    // Only goes back. Nothing else is changed.
                    GhostButton("Skip tonight") { vm.back() }
                }
                Spacer(Modifier.width(8.dp))
                Box(Modifier.weight(1f)) {
                    // Only shows a toast and stays on this screen.
                    GhostButton("Send it") { vm.toast("Squad pinged. No going back now.") }
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        // The toast repeats the formatted alarm time, and then the screen closes.
        PrimaryButton("Done — good night") { vm.toast("Pre-flight clear. See you at ${AppVm.fmtTime(vm.alarmMinutes)}."); vm.back() }
        Spacer(Modifier.height(20.dp))
    }
}
