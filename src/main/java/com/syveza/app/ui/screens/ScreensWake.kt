/*
 * Drives the wake-up flow. The ring screen shows the alarm and either starts the task chain or
 * buys a snooze. The runner shows the task at vm.runIndex in vm.runTasks, and its composable calls
 * vm.taskDone through a shared done callback. The difficulty string maps through level() to 0, 1
 * or 2, and that picks the math ranges, the step target and the shake target. The speak, QR, steps
 * and shake tasks fall back to TypeTask when their sensor or camera cannot be used. The cleared
 * screen reports the run under a falling confetti animation, and the revive screen offers the ways
 * back after a snooze.
 */
package com.syveza.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syveza.app.AppVm
import com.syveza.app.R
import com.syveza.app.Screen
import com.syveza.app.sensors.QrPreview
import com.syveza.app.sensors.rememberCameraAccess
import com.syveza.app.sensors.rememberShakeState
import com.syveza.app.sensors.rememberSpeechState
import com.syveza.app.sensors.rememberStepState
import com.syveza.app.taskOf
import com.syveza.app.ui.theme.DisplayNum
import com.syveza.app.ui.theme.GhostButton
import com.syveza.app.ui.theme.GlassCard
import com.syveza.app.ui.theme.LocalAccent
import com.syveza.app.ui.theme.Pill
import com.syveza.app.ui.theme.PrimaryButton
import com.syveza.app.ui.theme.U
import kotlin.random.Random

/* =============================================================================
   WAKE SCREENS — Ring / Runner / Cleared / Revive
   ============================================================================= */

/** easy 0, hard 2; anything else counts as normal, as the Chain screen's estimate does. */
private fun level(difficulty: String) = when (difficulty) { "easy" -> 0; "hard" -> 2; else -> 1 }

/**
 * Lowercases, splits on runs of anything but letters, digits and apostrophes, and drops empty
 * pieces. For example, "Gym before work — no excuses." gives gym, before, work, no, excuses.
 */
private fun words(s: String) = s.lowercase().split(Regex("[^\\p{L}\\p{N}']+")).filter { it.isNotBlank() }

/**
 * Level 0 gives a + b with both from 2..20. Level 1 gives a × b + k with factors from 3..9 and k
 * from 1..20, so answers run from 10 to 101. Any other level uses factors from 6..19 and k from
 * 10..99, so answers run from 46 to 460.
 */
private fun mathProblem(level: Int): MathProblem {
    // nextInt excludes its upper bound, so last + 1 makes both ends of the range reachable.
    fun r(range: IntRange) = Random.nextInt(range.first, range.last + 1)
    if (level == 0) { val a = r(2..20); val b = r(2..20); return MathProblem("$a + $b", a + b) }
    val (ab, c) = if (level == 1) 3..9 to 1..20 else 6..19 to 10..99
    val a = r(ab); val b = r(ab); val k = r(c)
    return MathProblem("$a × $b + $k", a * b + k)
}

// ─────────────────────────────────────────────────────────────────────────────
// RING
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun RingScreen(vm: AppVm) {
    val a = LocalAccent.current
    ScreenScaffold("Wake up", { vm.back() }) {
        GlassCard(padding = 24.dp, color = a.g1.copy(alpha = 0.08f)) {
            // The alarm time comes from vm.alarmMinutes, formatted by AppVm.fmtTime.
            Text(AppVm.fmtTime(vm.alarmMinutes), color = U.text, fontSize = 64.sp, style = DisplayNum)
            Text("Your ${vm.streak}-day streak is at stake.", color = U.dim, fontSize = 14.sp)
        }
        Spacer(Modifier.height(20.dp))
        PrimaryButton("Start") { vm.startChain(false) }
        Spacer(Modifier.height(10.dp))
        // The label shows the same vm.stake amount that the revive screen reports as lost.
        GhostButton("Snooze — $${vm.stake}") { vm.buySnooze() }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// RUNNER
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun RunnerScreen(vm: AppVm) {
    // When the index is past the end or the chain is empty, the screen composes nothing at all.
    val id = vm.runTasks.getOrNull(vm.runIndex) ?: return
    // Only these four ids have a picture; type, shake and unknown ids show none.
    val picture = when (id) {
        "speak" -> R.drawable.task_speak; "math" -> R.drawable.task_solve
        "qr" -> R.drawable.task_scan; "steps" -> R.drawable.task_walk; else -> null
    }
    // The title counts tasks from 1, so index 0 of 3 reads "Task 1 of 3".
    ScreenScaffold("Task ${vm.runIndex + 1} of ${vm.runTasks.size}", { vm.back() }, action = {
        if (vm.practice) Pill("Practice")
    }) {
        if (picture != null) Image(painterResource(picture), null, Modifier.size(72.dp))
        Text("${taskOf(id).emo} ${taskOf(id).label}", color = U.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))
        // Keying on the index throws away each task's remembered state when the chain moves on.
        // Two math tasks in a row therefore get a fresh problem and count.
        key(vm.runIndex) {
            val done = { vm.taskDone() }
            // "type" and any unrecognised id fall through to TypeTask with no note.
            when (id) {
                "math" -> MathTask(vm, done)
                "speak" -> SpeakTask(vm, done)
                "qr" -> QrTask(vm, done)
                "steps" -> StepsTask(vm, done)
                "shake" -> ShakeTask(vm, done)
                else -> TypeTask(vm, null, done)
            }
        }
    }
}

/** Type the why; case and outer spaces do not count. Also the way round a missing sensor. */
@Composable
private fun TypeTask(vm: AppVm, note: String?, done: () -> Unit) {
    // Plain remember, so the typed text does not survive recreation of the activity.
    var typed by remember { mutableStateOf("") }
    if (note != null) Text(note, color = U.faint, fontSize = 12.sp)
    Text("“${vm.why}”", color = U.text, fontSize = 16.sp)
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(typed, {
        typed = it
        // Checked on every change, so done fires as soon as the text matches; "  gym before work "
        // matches "Gym before work".
        if (it.trim().equals(vm.why.trim(), ignoreCase = true)) done()
    }, Modifier.fillMaxWidth(), label = { Text("Type your why") })
}

/** Three problems in a row; a wrong answer starts the row again with a new problem. */
@Composable
private fun MathTask(vm: AppVm, done: () -> Unit) {
    val lv = level(vm.difficulty)
    // The problem is replaced after every Check, whether the answer was right or wrong.
    var problem by remember { mutableStateOf(mathProblem(lv)) }
    var solved by remember { mutableStateOf(0) }
    var answer by remember { mutableStateOf("") }
    Text("Solved $solved of 3", color = U.faint, fontSize = 12.sp)
    Text(problem.text, color = U.text, fontSize = 36.sp, fontWeight = FontWeight.Bold)
    // Only digits can be entered, which is enough because every generated answer is positive.
    OutlinedTextField(answer, { answer = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text("Answer") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
    Spacer(Modifier.height(10.dp))
    PrimaryButton("Check") {
        // An empty field gives null, which never equals the answer, so the count drops back to 0.
        if (answer.toIntOrNull() == problem.answer) solved++ else solved = 0
        problem = mathProblem(lv); answer = ""
        // Finishes on the third correct answer in a row.
        if (solved == 3) done()
    }
}

/** Say the why; done once 70% of its words were heard. */
@Composable
private fun SpeakTask(vm: AppVm, done: () -> Unit) {
    val s = rememberSpeechState()
    // When speech is unusable, the permission button appears only if a recognizer exists but the
    // microphone is not granted. The typing fallback is always shown in that case.
    if (!s.usable) {
        if (s.available && !s.permissionGranted) GhostButton("Allow the microphone") { s.requestPermission() }
        TypeTask(vm, "Speech recognition is not available — type it instead.", done)
        return
    }
    // Duplicate words in the why each count toward the total, but they are matched against a set
    // of heard words.
    val want = words(vm.why)
    LaunchedEffect(s.heard) {
        val heard = words(s.heard).toSet()
        // With a five-word why, 0.7 × 5 = 3.5, so four words must be heard. A why with no words
        // never completes by speech.
        if (want.isNotEmpty() && want.count { it in heard } >= 0.7 * want.size) done()
    }
    Text("Say it out loud: “${vm.why}”", color = U.text, fontSize = 16.sp)
    Text(s.heard.ifBlank { "…" }, color = U.dim, fontSize = 14.sp)
    // The level is shown as 0 to 10 bars, clamped from the recognizer's rms value.
    Text("🎙 " + "▮".repeat(s.rms.toInt().coerceIn(0, 10)), color = U.mint, fontSize = 12.sp)
    Spacer(Modifier.height(10.dp))
    PrimaryButton(if (s.listening) "Stop" else "Start listening") { if (s.listening) s.stop() else s.start() }
}

/** Any QR code read by the back camera. */
@Composable
private fun QrTask(vm: AppVm, done: () -> Unit) {
    val cam = rememberCameraAccess()
    when {
        // A missing or failed camera falls back to typing, and a camera that is present but not
        // granted gets a permission button instead.
        !cam.present || cam.failed -> TypeTask(vm, "No camera to scan with — type it instead.", done)
        !cam.granted -> PrimaryButton("Allow the camera") { cam.request() }
        else -> {
            Text("Point the camera at your QR code.", color = U.dim, fontSize = 13.sp)
            // The preview's callback fires on a read and completes the task.
            QrPreview(cam, Modifier.fillMaxWidth().height(260.dp)) { done() }
        }
    }
}

/** 20 / 40 / 60 real steps; a burst of shaking does not count. */
@Composable
private fun StepsTask(vm: AppVm, done: () -> Unit) {
    val st = rememberStepState()
    // level() maps easy, normal and hard to targets of 20, 40 and 60 steps.
    val target = listOf(20, 40, 60)[level(vm.difficulty)]
    when {
        !st.available -> TypeTask(vm, "No step sensor here — type it instead.", done)
        // The permission button appears only on devices that report step counting needs
        // permission.
        st.permissionNeeded && !st.permissionGranted -> PrimaryButton("Allow step counting") { st.requestPermission() }
        else -> {
            // Rerun whenever the count or the cadence flag changes. Both the target and a walking
            // cadence must hold at once, so 40 steps while shaking does not finish the task.
            LaunchedEffect(st.steps, st.cadenceLooksLikeWalking) {
                if (st.steps >= target && st.cadenceLooksLikeWalking) done()
            }
            Text("${st.steps} of $target steps", color = U.text, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            if (!st.cadenceLooksLikeWalking) Text("That looks like shaking, not walking. Keep walking.", color = U.alert, fontSize = 13.sp)
        }
    }
}

/** Shake until the energy reaches 150 / 300 / 500. */
@Composable
private fun ShakeTask(vm: AppVm, done: () -> Unit) {
    val sh = rememberShakeState()
    val target = listOf(150f, 300f, 500f)[level(vm.difficulty)]
    // Without a motion sensor, the task falls back to typing and the shake meter is never
    // composed.
    if (!sh.available) { TypeTask(vm, "No motion sensor here — type it instead.", done); return }
    LaunchedEffect(sh.energy) { if (sh.energy >= target) done() }
    // Energy 150 against a target of 300 shows 50%, and the value is capped at 100%.
    Text("${(sh.energy / target * 100).toInt().coerceAtMost(100)}% shaken", color = U.text, fontSize = 28.sp, fontWeight = FontWeight.Bold)
    Text(if (sh.isMoving) "Keep going!" else "Shake the phone hard.", color = U.dim, fontSize = 13.sp)
}

// ─────────────────────────────────────────────────────────────────────────────
// CLEARED
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun ClearedScreen(vm: AppVm) {
    val a = LocalAccent.current
    // Forty pieces are made once per screen entry. Each has x in 0..1, a start in -1..0 so that it
    // begins above the top, a speed of 0.8 to 1.8, a width of 8 to 18 px and a height of 6 to 14
    // px, and the colours cycle through five.
    val pieces = remember {
        List(40) {
            Confetti(Random.nextFloat(), -Random.nextFloat(), 0.8f + Random.nextFloat(), 8f + Random.nextFloat() * 10f,
                6f + Random.nextFloat() * 8f, listOf(a.g1, a.g2, a.g3, U.mint, U.sky)[it % 5])
        }
    }
    val fall = remember { Animatable(0f) }
    // The fall progress runs linearly from 0 to 1 over three seconds.
    LaunchedEffect(Unit) { fall.animateTo(1f, tween(3000, easing = LinearEasing)) }
    // The Canvas comes after the scaffold inside the Box, so the confetti is drawn over the
    // content.
    Box(Modifier.fillMaxSize()) {
        // Back and Done both reset to Home, so the chain cannot be re-entered from here.
        ScreenScaffold("Cleared", { vm.resetTo(Screen.Home) }) {
            GlassCard(padding = 22.dp, color = U.mint.copy(alpha = 0.08f)) {
                Text("Cleared in ${AppVm.fmtDur(vm.lastDurMs)}", color = U.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text("at ${vm.lastAt}", color = U.faint, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                Text(vm.lastTasks.joinToString(" → ") { taskOf(it).label }, color = U.dim, fontSize = 13.sp)
            }
            Spacer(Modifier.height(14.dp))
            // A practice run shows no streak or wake check.
            if (vm.practice) Text("Practice run — nothing was recorded.", color = U.faint, fontSize = 13.sp)
            else {
                Text("Streak ${vm.streak} · best ${vm.bestStreak}", color = U.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Shown only when the view model holds a due time for a wake check.
                vm.checkDueAt?.let { Text("Wake check due at ${clockTime(it)} — stay up.", color = U.sky, fontSize = 13.sp) }
            }
            Spacer(Modifier.height(20.dp))
            PrimaryButton("Done") { vm.resetTo(Screen.Home) }
        }
        Canvas(Modifier.fillMaxSize()) {
            // The y position is (start + fall × speed) × height. A piece with start -0.5 and speed
            // 1.2 ends 0.7 of the way down.
            pieces.forEach { p ->
                val y = (p.start + fall.value * p.speed) * size.height
                drawRect(p.color, Offset(p.x * size.width, y), Size(p.w, p.h))
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// REVIVE
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun ReviveScreen(vm: AppVm) {
    ScreenScaffold("Snoozed", { vm.resetTo(Screen.Home) }) {
        // killsStreak picks both the picture and the headline below.
        Image(painterResource(if (vm.killsStreak) R.drawable.hero_buried else R.drawable.hero_snooze), null, Modifier.size(96.dp))
        Spacer(Modifier.height(10.dp))
        Text(if (vm.killsStreak) "Your ${vm.prevStreak}-day streak is buried." else "Snoozed — the streak lives.",
            color = U.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("$${vm.stake} lost to the snooze.", color = U.alert, fontSize = 14.sp)
        Spacer(Modifier.height(20.dp))
        // The label shows how many shields remain.
        PrimaryButton("Use a shield (${vm.shields} left)") { vm.reviveWithShield() }
        Spacer(Modifier.height(10.dp))
        GhostButton("Double chain tomorrow") { vm.reviveByAction() }
        Spacer(Modifier.height(10.dp))
        GhostButton("Start fresh") { vm.startFresh() }
    }
}
