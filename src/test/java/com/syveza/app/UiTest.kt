package com.syveza.app

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast

/** MainActivity started from its launcher intent, with helpers to act as a user would. */
@RunWith(RobolectricTestRunner::class)
abstract class UiTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    val vm: AppVm get() = ViewModelProvider(rule.activity)[AppVm::class.java]
    val alarms get() = shadowOf(rule.activity.application.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    fun onUi(block: () -> Unit) { rule.runOnUiThread(block); rule.waitForIdle() }
    fun open(s: Screen) = onUi { vm.go(s) }
    fun tap(text: String, i: Int = 0) { rule.onAllNodesWithText(text)[i].performClick(); rule.waitForIdle() }
    fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Waits, with a deadline, for work resumed after IO to land on the main looper. */
    fun until(what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle(); Thread.sleep(5)
        }
    }

    /** Taps the text-less control (a Toggle) on the row of [label]. */
    fun toggleBeside(label: String) {
        val y = rule.onAllNodesWithText(label)[0].fetchSemanticsNode().boundsInRoot.center.y
        val nodes = rule.onAllNodes(hasClickAction() and !hasText("", substring = true))
        val i = nodes.fetchSemanticsNodes().withIndex()
            .minBy { (_, n) -> kotlin.math.abs(n.boundsInRoot.center.y - y) }.index
        nodes[i].performClick(); rule.waitForIdle()
    }

    fun allowExactAlarms() = ShadowAlarmManager.setCanScheduleExactAlarms(true)
}
