package com.syveza.app.sensors

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Accumulated step count plus the cadence heuristic that tells a real walk from a burst of
 *  rapid motion. */
class StepState(source: StepSource) {
    var steps by mutableStateOf(0)
    var source by mutableStateOf(source)
    var permissionGranted by mutableStateOf(false)
    var permissionNeeded by mutableStateOf(false)
    /** Whether the last few step timestamps look like walking. */
    var cadenceLooksLikeWalking by mutableStateOf(true)
    var requestPermission: () -> Unit = {}

    private val stamps = ArrayDeque<Long>()

    internal fun record(at: Long) = advance(at, 1)

    /** @param at timestamp of the newest step in a batch of [by]. Only this one timestamp is kept;
     *  at most the last 12 are retained. */
    internal fun advance(at: Long, by: Int) {
        // Zero or negative batches leave steps, stamps and cadence untouched.
        if (by <= 0) return
        steps += by
        stamps.addLast(at)
        // The cap keeps the pairwise scan in isBurst to at most 66 comparisons.
        while (stamps.size > 12) stamps.removeFirst()
        cadenceLooksLikeWalking = !isBurst()
    }

    /** A burst is 5 or more recorded steps within 400 ms of one another. */
    private fun isBurst(): Boolean {
        val t = stamps.toList()
        // Counts each stamp plus the later ones within 400 ms of it; stamps 0, 100, 200, 300, 400
        // give 5, which is a burst.
        return List(t.size) { i -> (i + 1 until t.size).count { j -> t[j] - t[i] <= 400L } + 1 }
            .any { it > 4 }
    }

    internal fun reset() {
        steps = 0
        stamps.clear()
        cadenceLooksLikeWalking = true
    }

    val available get() = source != StepSource.None
    val hardware get() = source == StepSource.Counter || source == StepSource.Detector
}
