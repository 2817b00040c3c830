/*
 * Runs onboarding as one composable driven by a step counter. Steps 0 to 2 show the SLIDES, step 3
 * takes the user's why, step 4 takes sleep depth, step 5 embeds AlarmContent for the wake time,
 * and step 6 is the account form in register or login mode. The step, the login flag, the chosen
 * depth and the form fields live in rememberSaveable state on this screen. The why, the task chain
 * and the difficulty are written straight into the view model as the user picks them. The back
 * arrow steps back one page, and the login and start-over buttons jump the counter directly.
 */
package com.syveza.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syveza.app.AppVm
import com.syveza.app.Screen
import com.syveza.app.ui.theme.Chip
import com.syveza.app.ui.theme.DisplayNum
import com.syveza.app.ui.theme.GhostButton
import com.syveza.app.ui.theme.GlassCard
import com.syveza.app.ui.theme.LocalAccent
import com.syveza.app.ui.theme.PrimaryButton
import com.syveza.app.ui.theme.SectionLabel
import com.syveza.app.ui.theme.U

/* =============================================================================
   SPLASH — intro slides, your why, sleep depth, wake time, account
   ============================================================================= */

private val SLIDES = listOf(
    Slide("The snooze trap", "9", "min", "Every snooze is a promise broken before breakfast.",
        "SyveZa has no snooze button that is free.", "Go on"),
    Slide("The chain", "4", "tasks", "The sound stops when you are up, not when you tap.",
        "Speak, solve, scan, walk: clear the chain and the alarm ends.", "Next"),
    Slide("The stakes", "$3", "a snooze", "Snoozing costs money, and your squad sees it.",
        "Clean mornings build a streak worth keeping.", "Set me up"),
)

/**
 * Each WhyOption pairs a short chip label with the full sentence that is stored as the why.
 */
private val WHYS = listOf(
    WhyOption("Gym", "Gym before work — no excuses."),
    WhyOption("Study", "Two quiet hours of study before the day starts."),
    WhyOption("Family", "Breakfast with my family, not a rush out the door."),
    WhyOption("Build", "An hour on my own project every morning."),
)

/**
 * Each DepthOption holds an id, a title, a subtitle, a weight and a task chain. The weight must
 * stay in 1..3, because step 4 indexes the difficulty list with weight - 1.
 */
private val DEPTHS = listOf(
    DepthOption("light", "Light sleeper", "One task gets me up", 1, listOf("math")),
    DepthOption("mid", "Average", "A short chain will do", 2, listOf("math", "type")),
    DepthOption("heavy", "Heavy sleeper", "I sleep through anything", 3, listOf("speak", "math", "qr", "steps")),
)

@Composable
fun SplashScreen(vm: AppVm) {
    val a = LocalAccent.current
    // Steps 0..2 are the slides, then why, depth, wake time and account.
    var step by rememberSaveable { mutableStateOf(0) }
    // true switches step 6 to the login form and changes its title.
    var login by rememberSaveable { mutableStateOf(false) }
    // An empty id means no depth is picked yet, and that keeps the Next button on step 4 disabled.
    var depth by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var pass by rememberSaveable { mutableStateOf("") }
    // Seven titles, one for each step from 0 to 6, so step must never leave that range.
    val titles = listOf("SyveZa", "SyveZa", "SyveZa", "Your why", "How deep you sleep", "Wake time",
        if (login) "Welcome back" else "Your account")
    // Back does nothing on step 0. From the login form reached through the jump on step 0, back
    // goes to step 5, not to step 0.
    ScreenScaffold(titles[step], { if (step > 0) step-- }) {
        when {
            // SLIDES has three entries, so this branch covers steps 0, 1 and 2.
            step < SLIDES.size -> {
                val s = SLIDES[step]
                GlassCard(padding = 22.dp, color = a.g1.copy(alpha = 0.06f)) {
                    Eyebrow(s.eyebrow, a.g1)
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(s.stat, color = U.text, fontSize = 64.sp, style = DisplayNum)
                        Spacer(Modifier.width(8.dp))
                        Text(s.statUnit, color = U.faint, fontSize = 14.sp, modifier = Modifier.padding(bottom = 12.dp))
                    }
                    Text(s.head, color = U.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text(s.body, color = U.dim, fontSize = 13.sp)
                }
                Spacer(Modifier.height(18.dp))
                // On the last slide this moves on to step 3, the why page.
                PrimaryButton(s.cta) { step++ }
                if (step == 0) {
                    Spacer(Modifier.height(10.dp))
                    // Skips the why, depth and wake-time pages and opens the form in login mode.
                    GhostButton("I have an account") { login = true; step = 6 }
                }
            }
            step == 3 -> {
                Text("What gets you out of bed? You will see it, say it or type it every morning.", color = U.dim, fontSize = 13.sp)
                Spacer(Modifier.height(12.dp))
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                    // A chip shows as selected only while vm.why equals that option's full
                    // sentence exactly, so any edit in the field clears the selection.
                    WHYS.forEach { w ->
                        Chip(w.label, vm.why == w.full, Modifier.padding(end = 8.dp, bottom = 8.dp)) { vm.updateWhy(w.full) }
                    }
                }
                // The chips and the field both write through updateWhy, so picking a chip fills
                // the field with the full sentence.
                OutlinedTextField(vm.why, { vm.updateWhy(it) }, Modifier.fillMaxWidth(), label = { Text("Your why") })
                Spacer(Modifier.height(18.dp))
                // A blank why is refused here, because the type and speak tasks later check
                // against it.
                PrimaryButton("Next", enabled = vm.why.isNotBlank()) { step++ }
            }
            step == 4 -> {
                // One tap sets the depth, the chain and the difficulty together. For example,
                // "heavy" has weight 3, which gives "hard" and the chain speak, math, qr, steps.
                DEPTHS.forEach { d ->
                    GlassCard(
                        Modifier.padding(bottom = 9.dp),
                        color = if (depth == d.id) a.g1.copy(alpha = 0.13f) else null,
                        onClick = {
                            depth = d.id
                            vm.updateChain(d.chain)
                            vm.updateDifficulty(listOf("easy", "normal", "hard")[d.weight - 1])
                        }
                    ) {
                        Text(d.title, color = U.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(d.subtitle, color = U.faint, fontSize = 11.5.sp)
                    }
                }
                Spacer(Modifier.height(9.dp))
                // Enabled only after a depth card has been tapped.
                PrimaryButton("Next", enabled = depth.isNotEmpty()) { step++ }
            }
            step == 5 -> {
                // The wake time is set inside AlarmContent, and this step has no condition on
                // moving on.
                GlassCard { Column { AlarmContent(vm) } }
                Spacer(Modifier.height(18.dp))
                PrimaryButton("Next") { step++ }
            }
            else -> {
                // The name is asked only when registering.
                if (!login) OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") })
                OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                OutlinedTextField(pass, { pass = it }, Modifier.fillMaxWidth(), label = { Text("Password") },
                    visualTransformation = PasswordVisualTransformation())
                Spacer(Modifier.height(18.dp))
                if (login) {
                    // The email is trimmed, but the password is sent exactly as typed.
                    PrimaryButton("Log in") { vm.login(email.trim(), pass) }
                    Spacer(Modifier.height(10.dp))
                    // Goes back to the first slide with login mode off. Typed fields keep their
                    // values.
                    GhostButton("New here? Start over") { login = false; step = 0 }
                } else {
                    // register is called from the click handler and the screen then moves to
                    // Permissions at once, without checking the result. The login branch does not
                    // navigate here.
                    PrimaryButton("Create account") {
                        vm.register(name.trim(), email.trim(), pass)
                        vm.go(Screen.Permissions)
                    }
                    Spacer(Modifier.height(10.dp))
                    // Switches to login mode on the same step and keeps the typed email and
                    // password.
                    GhostButton("I have an account") { login = true }
                }
                Spacer(Modifier.height(10.dp))
                SectionLabel("Your alarms work without an account; it only syncs your squad and wallet.")
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}
