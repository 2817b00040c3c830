/*
 * Exercises Home, Settings and Stats through the UI: alarm toggles and the deletion limit, goals,
 * the post-wake check against the stub server, theme and sign-out, and the weekly bar chart. State
 * is set either by taps or directly on vm inside onUi. The stats test reads the bar numbers by
 * their position on screen, below the chart heading.
 */
package com.syveza.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MainScreensTest : UiTest() {
    @Test fun homeAlarmsGoalsAndWakeCheck() {
        allowExactAlarms(); open(Screen.Home)
        tap("✕", 0); assertEquals("Keep at least one alarm — that is the whole app", toast())
        // The first toggle turns the enabled alarm off, the second arms one exact alarm, and the
        // third cancels it.
        toggleBeside("6:30 AM"); assertFalse(vm.alarmOn)
        toggleBeside("6:30 AM"); assertEquals(1, alarms.scheduledAlarms.size)
        toggleBeside("6:30 AM"); assertTrue(alarms.scheduledAlarms.isEmpty())
        tap("New alarm"); assertEquals(Screen.AlarmCfg, vm.screen); assertEquals(2, vm.alarms.size)
        onUi { vm.back() }

        type("New goal", "Stretch"); type("Note", "five minutes"); tap("Add goal")
        // Tapping the new goal marks it done, giving one done out of four goals: the three that
        // remain after the deletion below, plus this one.
        tap("Stretch"); assertTrue(shows("1 of 4 done today"))
        // The last ✕ on screen is taken as the one for the goal just added, which the assertions
        // that follow confirm.
        val x = rule.onAllNodesWithText("✕").fetchSemanticsNodes().size - 1
        tap("✕", x); assertFalse(shows("Stretch")); assertEquals(3, vm.goals.size)

        val token = Stub.newUser("Wy")
        val check = Stub.call("POST", "/api/wake/check/arm", JSONObject(), token).second.getInt("check_id")
        onUi { vm.store.token = token; vm.pendingCheckId = check }
        tap("I'm up")
        until("check passed") { toast() == "Still up. Check cleared." }
        assertFalse(shows("Still up?"))
        assertFalse(Stub.call("GET", "/api/me", token = token).second.getJSONObject("wake_check").getBoolean("pending"))
    }

    @Test fun settingsThemeTogglesAndSignOut() {
        allowExactAlarms(); open(Screen.Home); tap("New alarm"); tap("Save alarm")   // armed as alarm 1
        onUi { vm.store.token = "t" }; open(Screen.Settings)
        tap("Turn the alarm off"); assertTrue(alarms.scheduledAlarms.isEmpty())
        tap("Lagoon"); assertEquals(1, vm.themeIndex)
        // A second AppVm on the same application must read the chosen theme back from storage.
        assertEquals(1, AppVm(rule.activity.application).themeIndex)   // a new start reads it back
        toggleBeside("Volume ramp"); assertFalse(vm.store.volumeRamp)
        tap("Sign out")
        assertNull(vm.store.token); assertEquals(Screen.Splash, vm.screen); assertTrue(shows("Go on"))
    }

    @Test fun statsCountsCleanMorningsPerWeek() {
        // Weeks are seven-day blocks from day 1: days 1–7 give 7, days 8–14 give only 8 and 9 for
        // 2, days 15–21 give 5, and days 22–28 give 0 because day 22 is a snooze, matching the
        // expected list.
        val clear = (1..9) + (15..19)
        onUi {
            (1..31).forEach { vm.store.markDay(it, if (it in clear) "clear" else if (it == 22) "snooze" else "-") }
            vm.month = vm.store.month()
        }
        open(Screen.Stats)
        val top = rule.onNodeWithText("CLEAN MORNINGS PER WEEK").fetchSemanticsNode().boundsInRoot.bottom
        val counts = rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .filter { it.boundsInRoot.top > top }.map { it.config[SemanticsProperties.Text][0].text }
            .filter { it.all(Char::isDigit) }
        assertEquals(listOf("7", "2", "5", "0"), counts.take(4))
        val labels = (1..4).map { rule.onNodeWithText("W$it").fetchSemanticsNode().boundsInRoot }
        val caption = rule.onNodeWithText("Bars are cleared", substring = true).fetchSemanticsNode().boundsInRoot.top
        assertTrue(labels.all { it.height > 0f && it.bottom == labels[0].bottom && it.bottom <= caption })
    }
}
