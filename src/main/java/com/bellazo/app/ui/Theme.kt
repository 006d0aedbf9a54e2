package com.bellazo.app.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * A near-black palette; BellazoBorder is white at low alpha so it works over any surface.
 */
val BellazoBackground = Color(0xFF050505)
val BellazoSurface = Color(0xFF0C0C0C)
val BellazoSurfaceHigh = Color(0xFF141414)
val BellazoBorder = Color(0x24FFFFFF)
val BellazoTextPrimary = Color(0xFFF5F5F5)
val BellazoTextSecondary = Color(0xFF8A8A8A)
val BellazoAccent = Color(0xFFF2F2F2)
val BellazoMuted = Color(0xFF555555)
val BellazoGreen = Color(0xFF6CF2A1)
val BellazoRed = Color(0xFFFF5A5A)
val BoltYellow = Color(0xFFF7C948)

/**
 * The dark scheme maps the Bellazo colors onto Material roles, with black text on the light primary.
 */
private val BellazoColors: ColorScheme = darkColorScheme(
    primary = BellazoAccent,
    onPrimary = Color(0xFF000000),
    secondary = BellazoGreen,
    background = BellazoBackground,
    onBackground = BellazoTextPrimary,
    surface = BellazoSurface,
    onSurface = BellazoTextPrimary,
    surfaceVariant = BellazoSurfaceHigh,
    onSurfaceVariant = BellazoTextSecondary,
    error = BellazoRed,
    outline = BellazoBorder
)

/**
 * Wraps content in MaterialTheme so that Material components pick up the Bellazo colors.
 */
@Composable
fun BellazoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = BellazoColors, content = content)
}
