package com.bellazo.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$KeysScreenKt` {
    internal val `lambda$_1093156033`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().height(120.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The fixed 120dp box keeps this loading row the same height whatever the text size.
            Text("загрузка…", color = Color(0xFF6F6F6F), fontSize = 13.sp)
        }
    }

    internal val `lambda$1957164982`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(6.dp))
    }

    /**
     * Section header with 28dp above and 12dp below, all inside one list item; spaced capitals at
     * 10sp.
     */
    internal val `lambda$1490175260`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(28.dp))
        Text(
            "ТАРИФЫ",
            color = Color(0xFF555555),
            fontSize = 10.sp,
            letterSpacing = 3.sp,
        )
        Spacer(Modifier.height(12.dp))
    }

    /**
     * Warns that deleting cannot be undone and the key is lost on both the site and the app.
     */
    internal val `lambda$600835976`: @Composable () -> Unit = {
        Text("Его нельзя будет восстановить. VPN-ключ пропадёт и на сайте, и в приложении.")
    }

    internal val `lambda$769963161`: @Composable () -> Unit = {
        Text("Новый ключ")
    }

    /**
     * The name is optional, so an empty field must be accepted.
     */
    internal val `lambda$1730690857`: @Composable () -> Unit = {
        Text("название ключа (необязательно)", color = Color(0xFF555555))
    }
}
