package com.syveza.app.sensors

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Sensor state for the accelerometer-driven shake task. [available] tells whether the hardware exists. */
class ShakeState(val available: Boolean) {
    var energy by mutableStateOf(0f)
    var magnitude by mutableStateOf(0f)
    var isMoving by mutableStateOf(false)
    var peak by mutableStateOf(0f)
    internal var lastMotionAt = 0L

    /**
     * Clears only energy and peak; magnitude, isMoving and lastMotionAt keep their values.
     */
    fun reset() {
        energy = 0f
        peak = 0f
    }
}
