package com.syveza.app.sensors

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Camera-access state: whether a camera is present, whether permission is granted, and whether
 *  access has failed. [ready] is true only when all three allow use. */
class CameraAccess(present: Boolean, granted: Boolean) {
    var present by mutableStateOf(present)
    var granted by mutableStateOf(granted)
    var failed by mutableStateOf(false)
    /**
     * Defaults to a no-op until assigned, so calling it before it is wired does nothing.
     */
    var request: () -> Unit = {}
    val ready: Boolean get() = present && granted && !failed
}
