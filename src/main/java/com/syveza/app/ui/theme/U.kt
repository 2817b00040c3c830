package com.syveza.app.ui.theme

import androidx.compose.ui.graphics.Color

object U {
  val Bg     = Color(0xFF07080F)
  val Text   = Color(0xFFF5F7FF)
  val Dim    = Color(0xFFA8B0CC)
  val Faint  = Color(0xFF7A85A6)
  /**
   * ARGB with alpha in the high byte: 0x12 is 18/255, about 7% white.
   */
  val Glass  = Color(0x12FFFFFF)
  val Glass2 = Color(0x1FFFFFFF)
  val Stroke = Color(0x22FFFFFF)
  val Mint   = Color(0xFF3BE8B0)
  val Alert  = Color(0xFFFF5470)
  val Sky    = Color(0xFF82AAFF)
}
