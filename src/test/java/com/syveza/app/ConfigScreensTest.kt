/*
 * Covers the alarm settings, chain builder, stakes, pre-flight and permissions screens, and the
 * path from a fired alarm into the ring. Tests open Home, tap into a screen and assert on vm and
 * vm.store right after each tap, because tap waits for idle. Scheduling is read from Robolectric's
 * shadow AlarmManager, and exact alarms are allowed first wherever a test expects one to be set.
 */
package com.syveza.app

import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

class ConfigScreensTest : UiTest() {
    private fun openAlarm() { open(Screen.Home); tap("6:30 AM"); assertEquals(Screen.AlarmCfg, vm.screen) }

    @Test fun alarmSettingsSaveArmsTheNextExactAlarm() {
        allowExactAlarms(); openAlarm()
        tap("+5"); assertTrue(shows("6:35 AM"))
        tap("Mo"); tap("Sa")              // Monday off, Saturday on: Tu..Sa
        tap("Classic bell"); toggleBeside("☾ Wind-down")
        assertEquals("Classic bell", vm.store.sound); assertTrue(vm.store.winddown)
        tap("Save alarm")
        val c = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 6); set(Calendar.MINUTE, 35)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        // Steps one day at a time until 6:35 is in the future on an enabled day. DAY_OF_WEEK
        // counts Sunday as 1, so minus 1 gives 2..6 for Tuesday..Saturday. Run on a Monday at
        // 7:00, today's 6:35 has passed and Tuesday matches, so the expected trigger is Tuesday at
        // 6:35.
        while (c.timeInMillis <= System.currentTimeMillis() || c.get(Calendar.DAY_OF_WEEK) - 1 !in setOf(2, 3, 4, 5, 6))
            c.add(Calendar.DAY_OF_YEAR, 1)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(c.timeInMillis, alarm.triggerAtMs)
        assertEquals(org.robolectric.shadows.ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
        assertEquals(setOf(2, 3, 4, 5, 6), vm.alarms[0].days)
    }

    @Test fun chainBuilderRules() {
        openAlarm(); tap("Wake chain")
        tap("Say your why out loud"); assertEquals("Speak is already in your chain", toast())
        tap("Shake the phone hard"); assertEquals("Chain is full — remove a task first", toast())
        // The index picks the first ↓ button, which moves speak from first to second place.
        tap("↓", 0); assertEquals(listOf("math", "speak", "qr", "steps"), vm.chain)
        tap("✕", 3); assertEquals(listOf("math", "speak", "qr"), vm.chain)
        // A preset replaces the whole chain and is written straight to the store.
        tap("Speed run"); assertEquals(listOf("math", "shake"), vm.store.chain)
        tap("Hard"); assertEquals("hard", vm.store.difficulty)
        assertTrue(shows("~2m 40s"))
    }

    @Test fun stakesStepsDestinationCashWarningAndBet() {
        openAlarm(); tap("Stakes")
        // After these steps in both directions, the stake ends at 0 in the store and in the view
        // model.
        tap("+"); tap("+"); tap("−5"); assertEquals(0, vm.store.stake)
        tap("−1"); tap("+"); assertEquals(0, vm.stake)
        tap("Squad scoreboard"); assertEquals("pot", vm.store.dest)
        toggleBeside("Cash penalty (Stripe)")
        assertTrue(shows("A card is charged on a failed morning"))
        // Turning cash on shows a warning first; the setting is on and the warning is gone only
        // after OK.
        tap("OK"); assertTrue(vm.store.cashOn); assertTrue(!shows("A card is charged"))
        tap("Place a $5 bet"); assertTrue(shows("$5 wagered")); assertEquals(5, vm.store.betAmt)
    }

    @Test fun preflightOpensTheFixAndSaysGoodNight() {
        open(Screen.Home); tap("Pre-flight for tonight")
        assertTrue(shows("Almost ready"))
        tap("Allow battery optimisation exemption")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            shadowOf(rule.activity.application).nextStartedActivity.action)
        assertTrue(shows("Systems go"))
        tap("Done — good night")
        assertEquals("Pre-flight clear. See you at 6:30 AM.", toast()); assertEquals(Screen.Home, vm.screen)
    }

    @Test fun permissionsCountDeniedGatesAndContinueHome() {
        open(Screen.Home); tap("Settings"); tap("Permissions check")
        assertTrue(shows("2 critical permission(s) missing."))   // exact alarms and battery
        allowExactAlarms(); tap("Re-check now")
        assertTrue(shows("1 critical permission(s) missing."))
        tap("Continue anyway")
        assertEquals(Screen.Home, vm.screen); assertEquals("Noted — but a missed permission is a missed morning.", toast())
    }

    @Test fun firedAlarmStartsRingServiceAndOpensTheRing() {
        allowExactAlarms(); openAlarm()
        tap("Run reliability test — rings in 10 s")
        // Sending the scheduled PendingIntent fires the alarm by hand, and idling the main looper
        // then runs the broadcast, so the service start and activity start are recorded.
        alarms.scheduledAlarms.single().operation!!.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val app = shadowOf(rule.activity.application)
        assertEquals("com.syveza.app.alarm.RingService", app.nextStartedService.component!!.className)
        val open: Intent = app.nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra("syveza_ring", false))
    }
}
