package com.syveza.app.sensors

/** Which motion source is feeding step counting: none, a hardware step counter or detector, or
 *  accelerometer-based detection. */
enum class StepSource { None, Counter, Detector, Accelerometer }
