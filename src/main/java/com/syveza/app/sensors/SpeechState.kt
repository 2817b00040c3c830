package com.syveza.app.sensors

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Speech-recognition state, lifted into Compose. `usable` folds availability, permission and
 *  degradation together. */
class SpeechState(available: Boolean, granted: Boolean) {
    var available by mutableStateOf(available)
    var permissionGranted by mutableStateOf(granted)
    var degraded by mutableStateOf(false)
    var listening by mutableStateOf(false)
    /** Running finalized text. */
    var text by mutableStateOf("")
    /** The in-progress partial hypothesis. */
    var partial by mutableStateOf("")
    var rms by mutableStateOf(0f)
    /**
     * These three default to no-ops until assigned, so calling them early does nothing.
     */
    var requestPermission: () -> Unit = {}
    var start: () -> Unit = {}
    var stop: () -> Unit = {}

    /** Finalized text plus the in-progress partial, trimmed. */
    val heard get() = "$text $partial".trim()
    /**
     * Listening is not checked, so usable can be true while nothing is being recognized.
     */
    val usable get() = available && permissionGranted && !degraded
}
