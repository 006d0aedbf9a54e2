/*
 * Holds one placeholder lambda for the roulette screen's amount field, tinted with a fixed grey
 * instead of a theme colour.
 */
package com.bellazo.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object RouletteScreenLambdas {
    internal val wishedWinPlaceholder: @Composable () -> Unit = {
        Text("желаемый выигрыш, ₽", color = Color(0xFF6F6F6F))
    }
}
