package com.syveza.app.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Two pieces with identical fields compare equal.
 */
data class Confetti(
    val x: Float,
    val start: Float,
    val speed: Float,
    val w: Float,
    val h: Float,
    val color: Color,
)
