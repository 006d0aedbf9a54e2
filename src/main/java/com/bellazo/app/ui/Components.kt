/*
 * Shared Compose pieces for the app's dark screens: a wordmark with a blinking dot, an animated
 * loader, round avatars, a bordered card, a pill button, a pulsing ring and a label/value tile.
 * Each animated component creates its own infinite transition, so every instance animates on its
 * own clock from the moment it enters composition. They share theme colors such as BellazoSurface,
 * BellazoBorder and BoltYellow. Callers size and place most of them through the modifier
 * parameter.
 */
package com.bellazo.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellazo.app.R

@Composable
fun BellazoLogo(modifier: Modifier = Modifier, fontSize: TextUnit = 24.sp) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Text("BELLAZO", color = BellazoTextPrimary, fontSize = fontSize, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
        val transition = rememberInfiniteTransition(label = "logo-dot")
        // Alpha runs from 1 to 0 over 700 ms and then restarts, so the dot fades out and snaps
        // back to full opacity instead of fading back in.
        val alpha by transition.animateFloat(1f, 0f, infiniteRepeatable(tween(700), RepeatMode.Restart), "logo-dot-alpha")
        // The positional arguments are modifier, color and fontSize. The dot is always white,
        // while the word uses BellazoTextPrimary.
        Text(".", Modifier.alpha(alpha), Color.White, fontSize, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun BoltLoader(
    modifier: Modifier = Modifier,
    label: String = "загрузка…",
    size: Dp = 76.dp,
) {
    val transition = rememberInfiniteTransition(label = "bolt-loader")
    // One full turn every 1100 ms with linear easing keeps the arc at a steady speed. Restarting
    // from 360 back to 0 lands on the same angle, so there is no visible jump.
    val spin by transition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Restart),
        label = "bolt-angle",
    )
    // Reverse mode moves the icon scale smoothly between 0.82 and 1, 550 ms each way. A full
    // breath therefore takes 1100 ms, the same as one spin.
    val pulse by transition.animateFloat(
        initialValue = 0.82f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(550), RepeatMode.Reverse),
        label = "bolt-pulse",
    )
    // Flare climbs from 0 to 1 every 1500 ms and drives both the halo's size and its fade.
    val flare by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1500), RepeatMode.Restart),
        label = "bolt-flare",
    )

    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(contentAlignment = Alignment.Center) {
            // The two canvases and the icon are stacked and centred in the Box. This first canvas
            // holds the faint full ring and the 100-degree yellow arc that rotates with spin.
            androidx.compose.foundation.Canvas(modifier = Modifier.size(size)) {
                val stroke = androidx.compose.ui.graphics.drawscope.Stroke(
                    width = 2.5.dp.toPx(),
                    cap = StrokeCap.Round,
                )
                // фоновое кольцо
                drawArc(
                    color = Color(0x22FFFFFF),
                    startAngle = 0f, sweepAngle = 360f,
                    useCenter = false, style = stroke,
                )
                // бегущая дуга
                drawArc(
                    color = BoltYellow,
                    startAngle = spin, sweepAngle = 100f,
                    useCenter = false, style = stroke,
                )
            }
            // пульсирующий ореол
            androidx.compose.foundation.Canvas(
                modifier = Modifier.size(size * (0.55f + flare * 0.45f)),
            ) {
                // The halo grows from 55% to 100% of size while its alpha drops from 0.22 to 0. At
                // flare 0.5 and the default 76 dp, it is about 58.9 dp wide with alpha 0.11.
                // drawCircle with no radius fills the shrinking canvas.
                drawCircle(color = BoltYellow.copy(alpha = 0.22f * (1f - flare)))
            }
            // The icon is 42% of size, about 32 dp at the default. Scaling through graphicsLayer
            // changes only the drawing, so the pulse never shifts the layout.
            Icon(
                Icons.Filled.Bolt, contentDescription = null,
                modifier = Modifier
                    .size(size * 0.42f)
                    .graphicsLayer { scaleX = pulse; scaleY = pulse },
                tint = BoltYellow,
            )
        }
        // An empty or whitespace-only label drops both the spacer and the text, leaving just the
        // spinner.
        if (label.isNotBlank()) {
            Spacer(Modifier.height(14.dp))
            Text(label, color = BellazoTextSecondary, fontSize = 13.sp)
        }
    }
}

/** Картинка аватарки по ключу; для неизвестного ключа — первая буква имени. */
@Composable
fun AvatarImage(avatar: String, name: String, modifier: Modifier = Modifier, fontSize: TextUnit = 16.sp) {
    // Keys must match exactly, including case. Any other string, empty included, yields null and
    // falls through to the letter.
    val res: Int? = when (avatar) {
        "owl" -> R.drawable.avatar_owl
        "ufo" -> R.drawable.avatar_ufo
        "bolt" -> R.drawable.avatar_bolt
        "fire" -> R.drawable.avatar_fire
        "star" -> R.drawable.avatar_star
        "crown" -> R.drawable.avatar_crown
        "flame" -> R.drawable.avatar_flame
        "ghost" -> R.drawable.avatar_ghost
        "panda" -> R.drawable.avatar_panda
        "diamond" -> R.drawable.avatar_diamond
        else -> null
    }
    // Clipping comes before the background so the dark fill stays circular. The avatar's size
    // comes only from the caller's modifier.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(Color(0xFF161616))
            .border(1.dp, Color(0x14FFFFFF), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (res != null) {
            Image(painterResource(res), contentDescription = null, modifier = Modifier.fillMaxSize())
        } else {
            // An empty name gives an empty string here, leaving a plain dark circle. uppercase()
            // uses the default locale.
            Text(name.take(1).uppercase(), color = BellazoTextSecondary, fontSize = fontSize, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
fun MagneticCard(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(20.dp),
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The interaction source is remembered so it survives recomposition. Passing null as the
    // indication below turns off the press ripple.
    val interaction = remember { MutableInteractionSource() }
    // clickable sits after clip and before padding. This makes the whole rounded area, padding
    // included, the touch target, while the content is inset by 20 dp.
    Box(
        modifier = modifier
            .clip(shape)
            .background(BellazoSurface)
            .border(1.dp, BellazoBorder, shape)
            .then(if (onClick != null) Modifier.clickable(interaction, null) { onClick() } else Modifier)
            .padding(20.dp),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

@Composable
fun BellazoButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    solid: Boolean = true,
    loading: Boolean = false,
) {
    // The value 100 is a percentage, so both ends are fully rounded at any width.
    val shape = RoundedCornerShape(100)
    // Clicks are disabled while loading so repeated taps cannot fire onClick again. A disabled
    // button keeps the same colors, with no dimmed style.
    Box(
        modifier = modifier
            .height(56.dp)
            .clip(shape)
            .background(if (solid) Color.White else Color.Transparent, shape)
            .border(1.dp, if (solid) Color.Transparent else BellazoBorder, shape)
            .clickable(enabled = enabled && !loading) { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            // While loading, three dots replace the text and the fixed 56 dp height keeps the
            // button from resizing.
            Text("···", color = if (solid) Color.Black else BellazoTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        } else {
            Text(text, color = if (solid) Color.Black else BellazoTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
        }
    }
}

/** Пульсирующее кольцо, пока active. */
@Composable
fun PulseRing(active: Boolean, modifier: Modifier = Modifier, color: Color = BellazoGreen) {
    // The transition keeps running when active is false; only the drawing below is skipped.
    val t = rememberInfiniteTransition(label = "ring")
    val p by t.animateFloat(0f, 1f, infiniteRepeatable(tween(2200), RepeatMode.Restart), label = "ring-progress")
    androidx.compose.foundation.Canvas(modifier = modifier) {
        if (active) {
            // The radius is in pixels, not dp, and does not depend on the canvas size. It grows
            // from 28 to 48 px, for example 0.95 × 40 = 38 px at p 0.5, with alpha 0.175 there.
            val r = (p * 0.5f + 0.7f) * 40f
            drawCircle(color = color.copy(alpha = (1f - p) * 0.35f), radius = r, style = androidx.compose.ui.graphics.drawscope.Stroke(width = 3f))
        }
    }
}

@Composable
fun StatPill(label: String, value: String, modifier: Modifier = Modifier) {
    // The tile wraps its content: a small uppercase label with wide letter spacing sits 4 dp above
    // the larger value.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(BellazoSurface)
            .border(1.dp, BellazoBorder, RoundedCornerShape(14.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(label.uppercase(), color = BellazoTextSecondary, fontSize = 10.sp, letterSpacing = 2.sp)
        Spacer(Modifier.height(4.dp))
        Text(value, color = BellazoTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
