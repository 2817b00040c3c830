/*
 * Reusable Compose widgets that give screens a shared look of rounded, bordered, translucent
 * surfaces with accent-coloured highlights. Apart from the Toggle knob animation, they hold no
 * state of their own. Selected, checked, enabled and highlighted flags come in as parameters, and
 * clicks go back out through callbacks, so callers own and update the state. Widgets that use the
 * accent read LocalAccent.current while composing, so they take whichever accent is current at
 * that point in the composition. Where a widget takes a caller Modifier, it is applied before the
 * widget's own chain, so caller sizing or outer padding sits outside the clip, border and click
 * area.
 */
package com.syveza.app.ui.theme

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Glass surface card, optionally clickable. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    radius: Dp = 22.dp,
    color: Color? = null,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape is used for both clip and border, so the fill, the ripple and the outline all
    // share a single corner radius.
    val shape = RoundedCornerShape(radius)
    // Without onClick the card gets no clickable modifier, so it takes no taps and shows no
    // ripple.
    val clickMod = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    // Order matters here. Clip comes before background so the fill is rounded, the click area sits
    // inside the clipped shape, and padding comes last so it insets the content while still
    // counting as part of the tap target.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(color ?: U.glass)
            .border(BorderStroke(1.dp, U.stroke), shape)
            .then(clickMod)
            .padding(padding),
        content = content,
    )
}

/** Small section label. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier,
        color = U.faint,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Big screen title. */
@Composable
fun ScreenTitle(text: String, modifier: Modifier = Modifier) {
    // Negative letter spacing pulls the large heavy glyphs slightly closer together.
    Text(
        text,
        modifier = modifier,
        color = U.text,
        fontSize = 28.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = (-0.6).sp,
    )
}

/** Gradient primary button (accent-aware). */
@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The gradient and onAccent colours come from the accent current at composition time.
    val a = LocalAccent.current
    val shape = RoundedCornerShape(18.dp)
    // When disabled, a two-stop gradient of one colour gives a flat fill while keeping both
    // branches a Brush. clickable(enabled = false) then ignores taps, and the text drops to
    // U.faint.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                if (enabled) a.gradient
                else Brush.linearGradient(listOf(U.glass2, U.glass2)),
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (enabled) a.onAccent else U.faint,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Ghost button; the flag highlights it in the accent colour. */
@Composable
fun GhostButton(
    text: String, modifier: Modifier = Modifier, highlighted: Boolean = false, onClick: () -> Unit,
) {
    val a = LocalAccent.current
    val shape = RoundedCornerShape(18.dp)
    // There is no enabled flag, so this button always reacts to taps. highlighted only changes
    // colours: the border becomes accent g1 at half alpha and the text becomes g1.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(U.glass2)
            .border(
                BorderStroke(1.dp, if (highlighted) a.g1.copy(alpha = .5f) else U.stroke),
                shape,
            )
            .clickable(onClick = onClick)
            .padding(vertical = 15.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (highlighted) a.g1 else U.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Small status pill with optional leading icon. */
@Composable
fun Pill(
    text: String,
    color: Color = U.dim,
    bg: Color = U.glass,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
) {
    // Clip and border both use CircleShape, so the short row gets fully rounded ends whatever its
    // width.
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(bg)
            .border(BorderStroke(1.dp, U.stroke), CircleShape)
            .padding(horizontal = 11.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null content description, so it is treated as decorative. It is drawn at
        // 13dp, tinted with the text colour and kept 4dp from the text by spacedBy.
        if (icon != null) Icon(icon, null, modifier = Modifier.size(13.dp), tint = color)
        Text(text, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The text colour and a low-alpha copy of it as fill make the pill read as a tint of its own text
 * colour.
 */
@Composable fun OkPill(text: String) = Pill(text, U.mint, U.mint.copy(alpha = .13f))

/**
 * Unlike the other two variants, this one follows the accent: the text uses soft, and the fill is
 * g1 at 15% alpha.
 */
@Composable
fun WarnPill(text: String) =
    Pill(text, LocalAccent.current.soft, LocalAccent.current.g1.copy(alpha = .15f))

@Composable fun BadPill(text: String) = Pill(text, U.alert, U.alert.copy(alpha = .15f))

/** Gradient pill toggle. */
@Composable
fun Toggle(checked: Boolean, onChange: (Boolean) -> Unit) {
    val a = LocalAccent.current
    // offset animates between 0 and 1 over 180 ms each time checked changes.
    val offset by animateFloatAsState(
        targetValue = if (checked) 1f else 0f, animationSpec = tween(180), label = "tgl",
    )
    // A tap only calls onChange with the inverted value and flips nothing itself. The knob moves
    // only after the caller recomposes with the new checked.
    Box(
        modifier = Modifier
            .size(48.dp, 29.dp)
            .clip(CircleShape)
            .background(
                if (checked) a.gradientV
                else Brush.linearGradient(listOf(U.glass2, U.glass2)),
            )
            .border(BorderStroke(1.dp, U.stroke), CircleShape)
            .clickable { onChange(!checked) },
        contentAlignment = Alignment.TopStart,
    ) {
        // Knob start padding is 3 + offset × 19 dp. Unchecked gives 3dp and checked gives 22dp, so
        // the 22dp knob spans 22 to 44 of the 48dp track. Mid-animation, offset 0.5 puts it at
        // 12.5dp. The top stays fixed at 3dp.
        Box(
            modifier = Modifier
                .padding(start = (3 + offset * 19).dp, top = 3.dp)
                .size(22.dp)
                .clip(CircleShape)
                .background(Color.White),
        )
    }
}

/** Selectable chip. */
@Composable
fun Chip(
    text: String, selected: Boolean, modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val a = LocalAccent.current
    // Selected gives a g1 fill at 22% alpha, a g1 border at 65% and semi-bold text in soft.
    // Unselected falls back to U colours and normal weight.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(if (selected) a.g1.copy(alpha = .22f) else U.glass)
            .border(
                BorderStroke(1.dp, if (selected) a.g1.copy(alpha = .65f) else U.stroke),
                CircleShape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text,
            color = if (selected) a.soft else U.dim,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/** Stat cell: a value over its label. */
@Composable
fun StatCell(value: String, label: String, modifier: Modifier = Modifier) {
    // TextAlign.Center on the label keeps wrapped lines centred under the value as well as the
    // column itself.
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            value, color = U.text, fontSize = 22.sp, fontWeight = FontWeight.Black,
            letterSpacing = (-0.5).sp,
        )
        Text(label, color = U.faint, fontSize = 11.sp, textAlign = TextAlign.Center)
    }
}

/** Round avatar with a letter on a brush background. */
@Composable
fun Avatar(letter: String, brush: Brush, size: Dp = 38.dp) {
    // size drives both the circle and the letter, with font size = size / 2.7. The default 38dp
    // gives about 14.1sp, and 54dp gives 20sp.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(brush),
        contentAlignment = Alignment.Center,
    ) {
        // The letter colour is fixed and does not change with the brush or the theme.
        Text(
            letter, color = Color(0xFF1A0D10), fontSize = (size.value / 2.7f).sp,
            fontWeight = FontWeight.Black,
        )
    }
}

/** Vertical spacer. */
@Composable
fun RowSpace(h: Dp = 12.dp) {
    // Only a height is set, so inside a Column this adds h of vertical gap and no width.
    Spacer(Modifier.height(h))
}
