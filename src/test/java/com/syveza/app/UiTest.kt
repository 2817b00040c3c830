/*
 * Base for the UI tests: it launches MainActivity under Robolectric and gives each test the
 * activity's view model and shadow AlarmManager. It also offers user-like helpers that tap, type
 * and toggle by visible text, each waiting for Compose to go idle so that assertions see the new
 * state. Work that finishes on IO threads needs until instead. Stub starts one node server per JVM
 * run and lets tests call its API as another client.
 */
package com.syveza.app

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import android.content.Intent
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Before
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
    /** True to start as the alarm does, with the ring extra. */
    open val ringing: Boolean get() = false
    /**
     * ringing is read while the base class is still being built. An override with a getter, as in
     * WakeTest, already returns its value then, whereas a stored override would still read false.
     * The provider lambda hands the rule the activity the scenario launched.
     */
    @get:Rule val rule = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(
        Intent().setClassName("com.syveza.app", MainActivity::class.java.name).putExtra("syveza_ring", ringing)
    )) { r -> var a: MainActivity? = null; r.scenario.onActivity { a = it }; a!! }
    /**
     * This is looked up on every access, so after a recreate it returns the new activity's view
     * model.
     */
    val vm: AppVm get() = ViewModelProvider(rule.activity)[AppVm::class.java]
    val alarms get() = shadowOf(rule.activity.application.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    fun onUi(block: () -> Unit) { rule.runOnUiThread(block); rule.waitForIdle() }
    fun open(s: Screen) = onUi { vm.go(s) }
    fun tap(text: String, i: Int = 0) { rule.onAllNodesWithText(text)[i].performClick(); rule.waitForIdle() }
    fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Waits, with a deadline, for work resumed after IO to land on the main looper. */
    fun until(what: String = "condition", cond: () -> Boolean) {
        // Allows eight seconds in all. Each pass runs queued main-looper work and Compose, then
        // sleeps briefly so background IO can progress.
        val end = System.currentTimeMillis() + 8000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle(); Thread.sleep(5)
        }
    }

    /** Taps the text-less control (a Toggle) on the row of [label]. */
    fun toggleBeside(label: String) {
        val y = rule.onAllNodesWithText(label)[0].fetchSemanticsNode().boundsInRoot.center.y
        // Collects clickable nodes with no text at all; the one whose centre is vertically closest
        // to the label's row is clicked.
        val nodes = rule.onAllNodes(hasClickAction() and !hasText("", substring = true))
        val i = nodes.fetchSemanticsNodes().withIndex()
            .minBy { (_, n) -> kotlin.math.abs(n.boundsInRoot.center.y - y) }.index
        nodes[i].performClick(); rule.waitForIdle()
    }

    fun allowExactAlarms() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    @Before fun pointAtStub() { vm.api.baseUrl = Stub.url }

    fun type(label: String, text: String) {
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text); rule.waitForIdle()
    }

    /** Through the Splash steps to the account form. */
    fun walkToAccount() {
        listOf("Go on", "Next", "Set me up", "Next", "Heavy sleeper", "Next", "Next").forEach { tap(it) }
    }

    fun register(name: String, email: String, pass: String = "pw") {
        walkToAccount(); type("Name", name); type("Email", email); type("Password", pass); tap("Create account")
    }
}

/** The backend stand-in (stubs/api-server.js), one per test run, and direct calls to it as another phone would make. */
object Stub {
    val url: String by lazy {
        // Port 0 lets the server take any free port. The URL is read from its first output line,
        // after "listening on ".
        val p = ProcessBuilder("node", "stubs/api-server.js", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        p.inputStream.bufferedReader().readLine().substringAfter("listening on ")
    }
    private val http = OkHttpClient()

    /** Returns the status and the JSON body. */
    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): Pair<Int, JSONObject> {
        val req = Request.Builder().url(url + path)
        token?.let { req.header("Authorization", "Bearer $it") }
        // Every non-GET request sends a JSON body, an empty object when none is given.
        if (method == "GET") req.get() else req.method(method, (body ?: JSONObject()).toString().toRequestBody())
        return http.newCall(req.build()).execute().use { it.code to JSONObject(it.body!!.string()) }
    }

    /**
     * nanoTime keeps default emails unique across calls; every user gets the password pw, and the
     * result is the session token.
     */
    fun newUser(name: String, email: String = "$name${System.nanoTime()}@t"): String =
        call("POST", "/api/register", JSONObject().put("name", name).put("email", email).put("password", "pw")).second.getString("token")
}
