/*
 * Runs the wake-up chain with the activity started as the alarm starts it, since ringing is true,
 * so each test begins on the ring screen. Tasks are cleared by typing the why text where no
 * recognizer, camera or step sensor exists. Where the test installs them, they are cleared by
 * sensor events, speech results and camera frames. Checks cover streak, month marks, outbox,
 * follow-up alarms and wallet after clearing, practising, snoozing and reviving.
 */
package com.syveza.app

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.util.Calendar
import kotlin.math.abs

class WakeTest : UiTest() {
    override val ringing get() = true
    private val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

    /**
     * Types the why in upper case with spaces around it, so the check has to ignore case and
     * surrounding space.
     */
    private fun typeWhy() = type("Type your why", "  ${vm.why.uppercase()} ")
    private fun solveMath(times: Int = 3) = repeat(times) {
        // Finds the problem among all on-screen texts, in the form "a + b" or "a × b + c".
        val problem = rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text][0].text }.first { it.matches(Regex("\\d+ [+×] \\d+( \\+ \\d+)?")) }
        val n = Regex("\\d+").findAll(problem).map { it.value.toInt() }.toList()
        // Two numbers are summed and three give a × b + c, so "7 × 8 + 3" types 59.
        type("Answer", "${if (n.size == 2) n[0] + n[1] else n[0] * n[1] + n[2]}"); tap("Check")
    }

    @Test fun aChainClearedEndToEnd() {
        allowExactAlarms()
        assertTrue(shows("Your 7-day streak is at stake."))
        tap("Start"); assertTrue(shows("Task 1 of 4"))
        typeWhy()                       // speak: no recognizer here, so it is typed
        solveMath()
        typeWhy(); typeWhy()            // qr and steps: no camera, no step sensor
        assertEquals(Screen.Cleared, vm.screen); assertTrue(shows("Speak → Math → Scan QR → Walk"))
        assertEquals(8, vm.store.streak); assertEquals("clear", vm.month[today]); assertEquals(1, vm.store.outboxSize())
        // Maps each set alarm's request code to its trigger time. Clearing leaves alarms 100 and
        // 55, with 55 due two to eight minutes from now.
        val set = alarms.scheduledAlarms.associate { shadowOf(it.operation).requestCode to it.triggerAtMs }
        assertEquals(setOf(100, 55), set.keys)
        assertTrue(set.getValue(55) - System.currentTimeMillis() in 2 * 60_000L..8 * 60_000L)
        tap("Done"); assertEquals(Screen.Home, vm.screen)
        // Runs a second, real chain the same day, with one typed task.
        onUi { vm.updateChain(listOf("type")); vm.startChain(false) }
        typeWhy()
        assertEquals(8, vm.store.streak); assertEquals(134, vm.store.chainsCleared)   // one streak day a day
    }

    @Test fun practiceRecordsNothing() {
        open(Screen.Chain); tap("Zen start"); tap("▶ Practice this chain now")
        assertTrue(shows("Practice")); typeWhy(); typeWhy()
        assertTrue(shows("Practice run — nothing was recorded."))
        assertEquals(7, vm.store.streak); assertEquals(0, vm.store.outboxSize())
        assertNull(vm.month[today]); assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun eachTaskKindsDoneRule() {
        val app = rule.activity.application
        val sm = shadowOf(rule.activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        fun run(task: String, body: () -> Unit) {
            // Each task kind runs alone on easy difficulty and must end on Cleared.
            onUi { vm.updateDifficulty("easy"); vm.updateChain(listOf(task)); vm.startChain(true) }
            body(); assertEquals(Screen.Cleared, vm.screen)
        }
        // Timestamps are given in milliseconds and sent in the nanoseconds that SensorEvent uses.
        fun send(s: Sensor, at: Long, vararg v: Float) = onUi {
            sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(v).setTimestamp(at * 1_000_000).build())
        }
        // One right answer shows 1 of 3 and a wrong one resets the count to 0; after that, three
        // right answers in a row clear the task.
        run("math") { solveMath(1); assertTrue(shows("Solved 1 of 3")); type("Answer", "1"); tap("Check")
            assertTrue(shows("Solved 0 of 3")); solveMath() }

        // Granting these permissions lets the steps, speak and qr tasks use the sensor, recognizer
        // and camera set up below instead of typing.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR).also { sm.addSensor(it) }
        // A burst of five steps 50 ms apart is refused, while fifteen steps 600 ms apart, starting
        // at 1.6 s, count as walking.
        run("steps") {
            (0..4).forEach { send(detector, it * 50L, 1f) }               // a burst is not walking
            assertTrue(shows("That looks like shaking, not walking"))
            (1..15).forEach { send(detector, 1000L + it * 600, 1f) }
        }
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sm.addSensor(it) }
        run("shake") { repeat(3) { send(accel, it.toLong(), 60f, 0f, 0f) } }   // 3 × 50.19 past 150

        val asr = ComponentName("org.example.asr", "org.example.asr.Recognizer")
        // Registers a recognition service so that SpeechRecognizer is available and the task
        // offers listening.
        shadowOf(app.packageManager).apply { addServiceIfNotPresent(asr); addIntentFilterForService(asr, IntentFilter(RecognitionService.SERVICE_INTERFACE)) }
        onUi { vm.updateWhy("Gym before work no excuses") }
        run("speak") {
            tap("Start listening")
            val rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            fun heard(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
            onUi { rec.triggerOnResults(heard("gym before work")) }         // 3 of 5 words
            assertEquals(Screen.Runner, vm.screen)
            onUi { rec.triggerOnPartialResults(heard("no")) }               // 4 of 5
        }

        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        run("qr") {
            // Walks the view tree for the camera preview SurfaceView, whose tag holds the Camera.
            fun find(v: View): SurfaceView? = v as? SurfaceView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            val cam = find(rule.activity.window.decorView)!!.tag as Camera
            val size = cam.parameters.previewSize
            // The code is drawn at height × height so it fits inside the frame.
            val qr = QRCodeWriter().encode("kettle", BarcodeFormat.QR_CODE, size.height, size.height)
            // Builds a YUV 4:2:0 frame: width × height brightness bytes, black for set QR modules
            // and white elsewhere, then half as many colour bytes held at the neutral 128.
            val frame = ByteArray(size.width * size.height * 3 / 2) { i ->
                val x = i % size.width; val y = i / size.width
                if (y >= size.height) 128.toByte() else if (x < qr.width && qr.get(x, y)) 0 else 255.toByte()
            }
            onUi { shadowOf(cam).invokePreviewCallback(frame) }
        }
    }

    @Test fun snoozeCostsTheStakeAndEachReviveChoice() {
        allowExactAlarms()
        tap("Snooze — $3")
        assertTrue(shows("Your 7-day streak is buried."))
        // The $3 snooze comes off the wallet, leaving 900 cents, and sets the streak to zero.
        assertEquals(900, vm.store.walletCents); assertEquals(0, vm.store.streak)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(100, shadowOf(alarm.operation).requestCode)
        // The snooze alarm, request code 100, is due about nine minutes out, within five seconds.
        assertTrue(abs(alarm.triggerAtMs - System.currentTimeMillis() - 9 * 60_000L) < 5_000)
        tap("Use a shield (2 left)")
        // A shield brings back the 7-day streak and leaves 1 of the 2 shields.
        assertEquals(7, vm.store.streak); assertEquals(1, vm.store.shields); assertEquals(Screen.Home, vm.screen)
        onUi { vm.updateKills(false); vm.buySnooze() }
        // With updateKills(false), a snooze costs another 300 cents but keeps the streak.
        assertTrue(shows("Snoozed — the streak lives.")); assertEquals(7, vm.store.streak); assertEquals(600, vm.store.walletCents)
        tap("Start fresh"); assertEquals("Day one. See you at 6:30 AM.", toast())
        onUi { vm.buySnooze() }; tap("Double chain tomorrow")
        assertEquals("Deal. Clear a double chain tomorrow and the streak returns.", toast()); assertEquals(Screen.Home, vm.screen)
    }
}
