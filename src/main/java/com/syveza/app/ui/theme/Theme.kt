/*
 * Defines three accent palettes and supplies the chosen one to a subtree through LocalAccent,
 * around a fixed dark Material color scheme. Aurora reads that local to paint two accent glows
 * over the base background, so it must sit inside SyveZaTheme to follow any accent other than
 * Sunrise.
 */
package com.syveza.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val Sunrise = Accent(
  g1 = Color(0xFFFFB43C), g2 = Color(0xFFFF6247), g3 = Color(0xFFFF5A7A),
  onAccent = Color(0xFF2A0E05), soft = Color(0xFFFFD9A6),
  scene1 = Color(0xFF43203A), scene2 = Color(0xFF83352C)
)

val Lagoon = Accent(
  g1 = Color(0xFF3FE0C9), g2 = Color(0xFF3B9BFF), g3 = Color(0xFF8B6CFF),
  onAccent = Color(0xFF04262F), soft = Color(0xFFBFF0FF),
  scene1 = Color(0xFF16294A), scene2 = Color(0xFF1E5A6B)
)

val Twilight = Accent(
  g1 = Color(0xFFC29AFF), g2 = Color(0xFF8A5CFF), g3 = Color(0xFFFF6ACD),
  onAccent = Color(0xFF220A40), soft = Color(0xFFE6D9FF),
  scene1 = Color(0xFF2A1846), scene2 = Color(0xFF5A2E86)
)

/**
 * AllAccents and AccentNames pair by index, so adding or reordering one list needs the same change
 * in the other.
 */
val AllAccents = listOf(Sunrise, Lagoon, Twilight)
val AccentNames = listOf("Sunrise", "Lagoon", "Twilight")

/**
 * Static local: a new accent recomposes the whole subtree. Reads outside SyveZaTheme get Sunrise.
 */
val LocalAccent = staticCompositionLocalOf { Sunrise }

/**
 * Built once from Sunrise, so Material components keep Sunrise colors under any accent; only code
 * reading LocalAccent follows the provided one.
 */
private val Scheme = darkColorScheme(
  primary = Sunrise.g1, onPrimary = Sunrise.onAccent,
  background = U.bg, onBackground = U.text,
  surface = U.bg, onSurface = U.text,
)

/**
 * Sets weight and tight tracking only; callers supply size and color.
 */
val DisplayNum = TextStyle(fontWeight = FontWeight.Black, letterSpacing = (-2).sp)

@Composable
fun SyveZaTheme(accent: Accent = Sunrise, content: @Composable () -> Unit) {
  CompositionLocalProvider(LocalAccent provides accent) {
    MaterialTheme(colorScheme = Scheme, content = content)
  }
}

/** Background with two accent-colored radial glows behind the content; [intensity] scales their alpha. */
@Composable
fun Aurora(intensity: Float = 1f, content: @Composable () -> Unit) {
  val accent = LocalAccent.current
  Box(
    Modifier.fillMaxSize().background(U.bg),
    contentAlignment = Alignment.TopStart
  ) {
    // Offsets and radii are raw pixels, not dp; with intensity 1 the top glow's g1 starts at alpha
    // 0.16, and at 0.5 it is 0.08.
    Box(
      Modifier.fillMaxSize().background(
        Brush.radialGradient(
          listOf(accent.g1.copy(alpha = intensity * 0.16f), Color.Transparent),
          center = Offset(900f, -120f), radius = 1100f
        )
      )
    )
    Box(
      Modifier.fillMaxSize().background(
        Brush.radialGradient(
          listOf(accent.g3.copy(alpha = intensity * 0.14f), Color.Transparent),
          center = Offset(-100f, 900f), radius = 1200f
        )
      )
    )
    // Drawn last so content sits above both glows.
    content()
  }
}
