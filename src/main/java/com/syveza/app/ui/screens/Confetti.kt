package com.syveza.app.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Private to this file; two pieces with identical fields compare equal.
 */
private data class Confetti(
    val x: Float,
    val start: Float,
    val speed: Float,
    val w: Float,
    val h: Float,
    val color: Color,
)
