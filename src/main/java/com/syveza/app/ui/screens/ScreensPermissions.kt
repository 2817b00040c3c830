/*
 * Shows a Compose screen that reads four alarm-related system permission states, reports how many
 * critical ones are unmet, and sends the user to the matching settings page for each. Readouts
 * come from gateGranted, which is keyed by each Gate's key string, and are cached in a map that is
 * rebuilt whenever a local tick counter changes. openGate launches the settings intent for a key,
 * and if the launch fails it retries once with the app's details page. The key strings must agree
 * across GATES, gateGranted and openGate, because an unmatched key reads as granted and opens the
 * details page.
 */
package com.syveza.app.ui.screens

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syveza.app.AppVm
import com.syveza.app.Screen
import com.syveza.app.alarm.AlarmScheduler
import com.syveza.app.ui.theme.GlassCard
import com.syveza.app.ui.theme.LocalAccent
import com.syveza.app.ui.theme.PrimaryButton
import com.syveza.app.ui.theme.U

/**
 * List order is card order. Only the three gates flagged critical count toward criticalMissing, so
 * a denied "dnd" still allows the all-granted message and the "Done" label.
 */
private val GATES = listOf(
    Gate("exact", "Exact alarms", "Without this Android is free to delay your alarm by minutes — or skip it while the phone dozes.", critical = true),
    Gate("notif", "Notifications", "The full-screen alarm arrives as a notification. Denied, and the alarm has no way to reach the screen.", critical = true),
    Gate("battery", "Ignore battery optimisation", "Stops the system killing SyveZa overnight to save power.", critical = true),
    Gate("dnd", "Ring through Do Not Disturb", "Alarm-stream audio already bypasses DND. Grant this if your phone is stricter than most.", critical = false),
)

/**
 * Permission-honesty screen.
 *
 * Each gate has plain-English consequences and its own action, and the readouts
 * are re-queried from the system whenever the tick is bumped.
 */
@Composable
fun PermissionsScreen(vm: AppVm) {
    val ctx = LocalContext.current
    val a = LocalAccent.current

    // Bumped so the gate readouts are re-derived from the OS.
    var tick by remember { mutableStateOf(0) }

    // Nothing else invalidates this map, so without a tick bump the readouts stay as first
    // computed. A bump from a gate click re-queries right after the launch. A change made later
    // inside settings appears only on the next bump, for example from "Re-check now".
    val states = remember(tick) {
        GATES.associate { it.key to gateGranted(ctx, it.key) }
    }
    // Every GATES key is in the map, so each lookup is a real Boolean. For example, exact denied,
    // notif granted and battery denied gives 2.
    val criticalMissing = GATES.count { it.critical && states[it.key] == false }

    ScreenScaffold("Make it unmissable", { vm.back() }) {
        Text(
            "Four switches decide whether an alarm can actually wake you. " +
                "SyveZa will tell you the truth about each one rather than failing quietly at 6 a.m.",
            color = U.dim, fontSize = 13.5.sp, lineHeight = 19.sp,
        )
        Spacer(Modifier.height(18.dp))

        // The card uses a mint tint when nothing critical is missing, otherwise the accent's g1.
        // Both are drawn at 10% alpha.
        GlassCard(color = (if (criticalMissing == 0) U.mint else a.g1).copy(alpha = 0.1f), padding = 16.dp) {
            Text(
                if (criticalMissing == 0) "All critical permissions are granted."
                else "$criticalMissing critical permission(s) missing.",
                color = if (criticalMissing == 0) U.mint else U.dim, fontSize = 13.sp,
            )
        }

        Spacer(Modifier.height(14.dp))

        for (g in GATES) {
            // The `== true` check treats an absent entry as not granted, which is the opposite of
            // gateGranted's default for unknown keys.
            val granted = states[g.key] == true
            GlassCard(Modifier.padding(bottom = 10.dp), padding = 15.dp) {
                Text(g.title, color = U.text, fontSize = 14.sp)
                Text(g.why, color = U.dim, fontSize = 12.sp, lineHeight = 17.sp)
                Spacer(Modifier.height(8.dp))
                Text(
                    if (granted) "Granted" else "Open settings",
                    color = if (granted) U.mint else U.faint, fontSize = 12.sp,
                    modifier = Modifier.clickable(enabled = !granted) {
                        // The click is only enabled while the gate is not granted, so rows that
                        // read "Granted" do nothing.
                        openGate(ctx, g.key)
                        tick++
                    },
                )
            }
        }

        Spacer(Modifier.height(4.dp))
        GlassCard(padding = 15.dp) {
            Text(
                "Re-check now",
                color = U.mint, fontSize = 13.sp,
                modifier = Modifier.clickable { tick++ },
            )
            Spacer(Modifier.height(8.dp))
            // Unknown keys fall through to the app's details page.
            Text(
                "Open app settings",
                color = U.dim, fontSize = 12.sp,
                modifier = Modifier.clickable { openGate(ctx, "app") },
            )
        }

        Spacer(Modifier.height(18.dp))
        PrimaryButton(
            if (criticalMissing == 0) "Done" else "Continue anyway",
        ) {
            // This path always navigates home. The toast is added only when at least one critical
            // gate is still unmet.
            if (criticalMissing > 0) {
                vm.toast("Noted — but a missed permission is a missed morning.")
            }
            vm.go(Screen.Home)
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "Re-check any time from Settings → Reliability.",
            color = U.faint, fontSize = 11.5.sp,
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
    }
}

// --- gate queries / intents --------------------------------------------------

// A missing system service counts as granted.
private fun gateGranted(ctx: Context, key: String): Boolean = when (key) {
    "exact" -> AlarmScheduler.canScheduleExact(ctx)
    "notif" -> ctx.getSystemService(Context.NOTIFICATION_SERVICE)
        .let { (it as? NotificationManager)?.areNotificationsEnabled() ?: true }
    "battery" -> ctx.getSystemService(Context.POWER_SERVICE)
        .let { (it as? PowerManager)?.isIgnoringBatteryOptimizations(ctx.packageName) ?: true }
    "dnd" -> ctx.getSystemService(Context.NOTIFICATION_SERVICE)
        .let { (it as? NotificationManager)?.isNotificationPolicyAccessGranted ?: true }
    else -> true
}

/**
 * At most two launches happen. A failure for any key other than "app" retries with "app", the
 * "app" call never recurses, and runCatching swallows a failure of the fallback too.
 * FLAG_ACTIVITY_NEW_TASK allows starting the activity from a Context that is not an Activity.
 */
private fun openGate(ctx: Context, key: String) {
    // "notif" names this package through EXTRA_APP_PACKAGE so the page opens on this app.
    // "battery" and "dnd" open system-wide lists where the user has to find the app.
    val intent = when (key) {
        "exact" -> if (Build.VERSION.SDK_INT >= 31) {
            // This settings action exists only from API 31, so older releases fall to the app's
            // details page.
            Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
        } else {
            // The "package:" URI tells the details page which app to show.
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:${ctx.packageName}"))
        }
        "battery" -> Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        "dnd" -> Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
        "notif" -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
        else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:${ctx.packageName}"))
    }
    // A settings action the device lacks falls back to the app's details page. The tick still bumps.
    runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure { if (key != "app") openGate(ctx, "app") }
}
