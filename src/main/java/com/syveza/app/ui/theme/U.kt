/*
 * Fixed colors shared across accents; glass, glass2 and stroke are translucent white, so they
 * lighten whatever lies beneath.
 */
package com.syveza.app.ui.theme

import androidx.compose.ui.graphics.Color

object U {
  val bg     = Color(0xFF07080F)
  val text   = Color(0xFFF5F7FF)
  val dim    = Color(0xFFA8B0CC)
  val faint  = Color(0xFF7A85A6)
  val glass  = Color(0x12FFFFFF)
  val glass2 = Color(0x1FFFFFFF)
  val stroke = Color(0x22FFFFFF)
  val mint   = Color(0xFF3BE8B0)
  val alert  = Color(0xFFFF5470)
  val sky    = Color(0xFF82AAFF)
}
