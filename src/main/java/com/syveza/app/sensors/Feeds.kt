package com.syveza.app.sensors

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlin.math.sqrt

/* Feeds the sensor states from the hardware while a task shows; each listener goes when it leaves. */

private fun granted(ctx: Context, permission: String) =
    ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

/** The length of an accelerometer reading, in m/s². */
private fun magnitude(e: SensorEvent) = sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2])

private fun sensorManager(ctx: Context) = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager

/** Speech from [SpeechRecognizer]: partial and final results, the level, and errors as degraded. */
@Composable
fun rememberSpeechState(): SpeechState {
    val ctx = LocalContext.current
    val state = remember {
        SpeechState(SpeechRecognizer.isRecognitionAvailable(ctx), granted(ctx, Manifest.permission.RECORD_AUDIO))
    }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { state.permissionGranted = it }
    DisposableEffect(state.available) {
        val rec = if (state.available) SpeechRecognizer.createSpeechRecognizer(ctx) else null
        fun first(b: Bundle?) = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
        rec?.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) { state.rms = rmsdB }
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() { state.listening = false }
            override fun onError(error: Int) { state.listening = false; state.degraded = true }
            override fun onResults(results: Bundle?) {
                state.text = "${state.text} ${first(results)}".trim(); state.partial = ""; state.listening = false
            }
            override fun onPartialResults(partialResults: Bundle?) { state.partial = first(partialResults) }
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        state.requestPermission = { ask.launch(Manifest.permission.RECORD_AUDIO) }
        state.start = {
            rec?.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true))
            state.listening = true
        }
        state.stop = { rec?.stopListening(); state.listening = false }
        onDispose { rec?.destroy() }
    }
    return state
}

@Composable
fun rememberCameraAccess(): CameraAccess {
    val ctx = LocalContext.current
    val access = remember {
        CameraAccess(ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY), granted(ctx, Manifest.permission.CAMERA))
    }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { access.granted = it }
    access.request = { ask.launch(Manifest.permission.CAMERA) }
    return access
}

/** The back camera's preview; every frame goes to the QR reader, and the first code read is handed to [onCode].
 *  The preview view carries its camera as its tag. */
@Composable
fun QrPreview(access: CameraAccess, modifier: Modifier, onCode: (String) -> Unit) {
    var camera by remember { mutableStateOf<Camera?>(null) }
    DisposableEffect(Unit) {
        val cam = runCatching { Camera.open() }.getOrNull()
        if (cam == null) access.failed = true
        var done = false
        cam?.setPreviewCallback { data, c ->
            val size = c.parameters.previewSize
            val text = try {
                QRCodeReader().decode(BinaryBitmap(HybridBinarizer(
                    PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)))).text
            } catch (_: ReaderException) { null }
            if (text != null && !done) { done = true; onCode(text) }
        }
        camera = cam
        onDispose { cam?.setPreviewCallback(null); cam?.stopPreview(); cam?.release() }
    }
    camera?.let { cam ->
        AndroidView({ c ->
            SurfaceView(c).apply {
                tag = cam
                holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(h: SurfaceHolder) {
                        runCatching { cam.setPreviewDisplay(h); cam.startPreview() }.onFailure { access.failed = true }
                    }
                    override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) {}
                    override fun surfaceDestroyed(h: SurfaceHolder) {}
                })
            }
        }, modifier)
    }
}

/** Steps from the best source there is: step counter, step detector, else the accelerometer. */
@Composable
fun rememberStepState(): StepState {
    val ctx = LocalContext.current
    val sm = sensorManager(ctx)
    val counter = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
    val detector = sm.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
    val accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    val state = remember {
        StepState(when {
            counter != null -> StepSource.Counter; detector != null -> StepSource.Detector
            accel != null -> StepSource.Accelerometer; else -> StepSource.None
        }).apply {
            permissionNeeded = hardware && Build.VERSION.SDK_INT >= 29
            permissionGranted = !permissionNeeded || granted(ctx, Manifest.permission.ACTIVITY_RECOGNITION)
        }
    }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { state.permissionGranted = it }
    state.requestPermission = { ask.launch(Manifest.permission.ACTIVITY_RECOGNITION) }
    DisposableEffect(state.permissionGranted) {
        var first = -1f; var last = 0f; var above = false; var lastStep = 0L
        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                val at = e.timestamp / 1_000_000
                when (state.source) {
                    StepSource.Counter -> {
                        val v = e.values[0]
                        if (first < 0) first = v else state.advance(at, (v - last).toInt())
                        last = v
                    }
                    StepSource.Detector -> state.record(at)
                    else -> {
                        // A step each time the magnitude rises through 12 m/s², at least 250 ms after the last.
                        val m = magnitude(e)
                        if (m >= 12f && !above && at - lastStep >= 250) { state.record(at); lastStep = at }
                        above = m >= 12f
                    }
                }
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        val sensor = when (state.source) { StepSource.Counter -> counter; StepSource.Detector -> detector; else -> accel }
        if (sensor != null && state.permissionGranted) sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
        onDispose { sm.unregisterListener(listener) }
    }
    return state
}

/** Shake energy from the accelerometer: what is above gravity, counted past 2 m/s². */
@Composable
fun rememberShakeState(): ShakeState {
    val ctx = LocalContext.current
    val sm = sensorManager(ctx)
    val accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    val state = remember { ShakeState(accel != null) }
    DisposableEffect(Unit) {
        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                val m = magnitude(e) - 9.81f
                state.magnitude = m
                state.isMoving = m > 2f
                if (m > 2f) {
                    state.energy += m
                    state.peak = maxOf(state.peak, m)
                    state.lastMotionAt = System.currentTimeMillis()
                }
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        if (accel != null) sm.registerListener(listener, accel, SensorManager.SENSOR_DELAY_GAME)
        onDispose { sm.unregisterListener(listener) }
    }
    return state
}
