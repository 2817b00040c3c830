/*
 * Holds one seven-color accent palette; each read of a gradient property builds a new brush, three
 * stops diagonal or two vertical.
 */
package com.syveza.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

data class Accent(
  val g1: Color, val g2: Color, val g3: Color,
  val onAccent: Color, val soft: Color,
  val scene1: Color, val scene2: Color
) {
  val gradient get() = Brush.linearGradient(listOf(g1, g2, g3))
  val gradientV get() = Brush.verticalGradient(listOf(g1, g2))
}
