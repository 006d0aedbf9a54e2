/*
 * Supplies the profile screen's placeholder texts and back icon. Unlike the chat placeholders,
 * which use BellazoMuted, these hard-code Color(0xFF6F6F6F), so changing the theme's muted colour
 * does not reach them.
 */
package com.bellazo.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ProfileScreenLambdas {
    internal val amountPlaceholder: @Composable () -> Unit = {
        Text("сумма, ₽", color = Color(0xFF6F6F6F))
    }

    internal val newUsernamePlaceholder: @Composable () -> Unit = {
        Text("новый логин", color = Color(0xFF6F6F6F))
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "назад",
            tint = BellazoTextSecondary,
        )
    }
}
