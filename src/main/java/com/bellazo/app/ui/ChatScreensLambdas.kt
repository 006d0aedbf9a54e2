/*
 * Holds ready-made composable lambdas for the chat screens: back and add-friend icons, a dialog
 * title, placeholder texts and a friend-request banner. Each is a val built once with the object,
 * so callers pass the same lambda instance into slots such as icon buttons, text-field
 * placeholders and AnimatedVisibility content.
 */
package com.bellazo.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ChatScreensLambdas {
    /**
     * This has the same icon, description and tint as chatBackIcon, but the two are separate vals,
     * so editing one leaves the other unchanged.
     */
    internal val chatListBackIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "назад",
            tint = BellazoTextSecondary,
        )
    }

    /**
     * This uses the primary text tint, while the back icons use the secondary one.
     */
    internal val addFriendIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Add,
            contentDescription = "добавить друга",
            tint = BellazoTextPrimary,
        )
    }

    // Banner shown after a friend request has been sent
    internal val requestSentBanner: @Composable AnimatedVisibilityScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFF101D14))
                .border(1.dp, Color(0x666CF2A1), RoundedCornerShape(14.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In the banner's modifier chain, the first 14dp padding comes before clip and
            // background, so it leaves an outer margin. The last padding insets this text inside
            // the border. The border colour has alpha 0x66, which is about 40% opacity. weight(1f)
            // lets the text fill the width left in the Row.
            Text(
                "заявка в друзья отправлена",
                modifier = Modifier.weight(1f),
                color = BellazoGreen,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }

    internal val addFriendTitle: @Composable () -> Unit = {
        Text("Добавить друга")
    }

    /**
     * The hint names a two-character minimum, but nothing here enforces it.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("введи логин (минимум 2 символа)", color = BellazoMuted)
    }

    internal val chatBackIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "назад",
            tint = BellazoTextSecondary,
        )
    }

    internal val messagePlaceholder: @Composable () -> Unit = {
        Text("сообщение…", color = BellazoMuted)
    }

    internal val amountPlaceholder: @Composable () -> Unit = {
        Text("сумма, ₽", color = BellazoMuted)
    }
}
