package com.bellazo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$VpnScreenKt` {
    /**
     * Loader row with 42dp above and 16dp below, so it sits apart from the list header.
     */
    internal val `lambda$_1614875795`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(42.dp))
        BoltLoader(label = "загружаем ключи…")
        Spacer(Modifier.height(16.dp))
    }

    /**
     * fillMaxWidth makes the label start at the item's left edge. The style matches the tariffs
     * header: 10sp with 3sp letter spacing.
     */
    internal val `lambda$_111411516`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(26.dp))
        Text(
            "МОИ КЛЮЧИ",
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF555555),
            fontSize = 10.sp,
            letterSpacing = 3.sp,
        )
        Spacer(Modifier.height(12.dp))
    }

    // Placeholder card shown when the user has no keys yet
    internal val `lambda$1738198614`: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFF0C0C0C))
                .border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(18.dp))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The card border is white at alpha 0x14, about 8% (20/255), just visible on the
            // 0x0C0C0C background.
            Text(
                "ключей пока нет",
                color = Color(0xFFF5F5F5),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(8.dp))
            // Centred with 20sp line height, so wrapped lines of this 13sp hint stay centred and
            // evenly spaced.
            Text(
                "создай ключ во вкладке «Ключи» или купи тариф",
                color = Color(0xFF8A8A8A),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
            )
        }
    }
}
