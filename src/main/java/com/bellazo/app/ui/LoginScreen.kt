/*
 * Renders one combined sign-in and sign-up form whose username, password and promo-code text lives
 * in remembered local state, and which passes that text to the caller's onLogin or onRegister
 * callback when the button is pressed. A tab row flips isRegister, which changes the headings,
 * shows the promo field and its note, and picks which callback the button calls. Loading and error
 * come from the caller and are only displayed. AuthTab and Field are private helpers that draw the
 * tabs and the outlined inputs.
 */
package com.bellazo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LoginScreen(
    loading: Boolean,
    error: String?,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String) -> Unit,
) {
    // These values are remembered across recompositions, and switching tabs never resets them, so
    // text typed in login mode is still there in registration mode.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var promo by remember { mutableStateOf("") }
    // Starts as false, so the screen always opens in login mode.
    var isRegister by remember { mutableStateOf(false) } // tab toggle

    Box(Modifier.fillMaxSize().background(BellazoBackground), contentAlignment = Alignment.Center) {
        // The column scrolls so the button stays reachable when the content is taller than the
        // available height, for example on a small screen.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top
        ) {
            Spacer(Modifier.height(20.dp))
            BellazoLogo(fontSize = 38.sp)
            Spacer(Modifier.height(24.dp))

            // таб-переключатель ВХОД / РЕГИСТРАЦИЯ — единый аккаунт сайта+приложения
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(BellazoSurface)
                    .border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(14.dp)).padding(4.dp),
            ) {
                // Both tabs get weight 1f and split the row equally; their active flags are the
                // negation of each other, so exactly one tab is highlighted at a time.
                AuthTab("ВХОД", !isRegister, { isRegister = false }, Modifier.weight(1f))
                AuthTab("РЕГИСТРАЦИЯ", isRegister, { isRegister = true }, Modifier.weight(1f))
            }
            Spacer(Modifier.height(24.dp))

            Text(
                if (isRegister) "Создай аккаунт BELLAZO" else "Вход в сеть",
                color = BellazoTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp
            )
            Spacer(Modifier.height(6.dp))
            Text(
                if (isRegister) "один аккаунт для сайта и приложения" else "используй аккаунт portal.example",
                color = BellazoTextSecondary, fontSize = 13.sp
            )
            Spacer(Modifier.height(30.dp))

            Field(username, { username = it }, "логин", KeyboardType.Text)
            Spacer(Modifier.height(14.dp))
            Field(password, { password = it }, "пароль", KeyboardType.Password, password = true)
            if (isRegister) {
                Spacer(Modifier.height(14.dp))
                // The promo value keeps its text while hidden and is always passed to onRegister,
                // as an empty string if untouched, since it is optional.
                Field(promo, { promo = it }, "промокод (необязательно)", KeyboardType.Text)
                Spacer(Modifier.height(8.dp))
                Text(
                    "зарегистрируешься здесь — войдёшь на сайт с тем же логином",
                    color = BellazoMuted, fontSize = 11.sp, textAlign = TextAlign.Center
                )
            }

            // The message is shown exactly as given; this screen never clears it, so it stays
            // until the caller passes null.
            if (error != null) {
                Spacer(Modifier.height(14.dp))
                Text(error, color = BellazoRed, fontSize = 13.sp, textAlign = TextAlign.Center)
            }

            Spacer(Modifier.height(28.dp))
            BellazoButton(
                when {
                    // Loading is checked before isRegister, so loading with isRegister true gives
                    // "СОЗДАНИЕ…"; if the isRegister branch came first, the loading label would
                    // never show in registration mode.
                    loading && isRegister -> "СОЗДАНИЕ…"; loading -> "ВХОД…"
                    isRegister -> "СОЗДАТЬ АККАУНТ"; else -> "ВОЙТИ"
                },
                { if (isRegister) onRegister(username, password, promo) else onLogin(username, password) },
                Modifier.fillMaxWidth(),
                enabled = username.isNotBlank() && password.isNotBlank() && !loading
            )
            Spacer(Modifier.height(40.dp))
        }
    }
}

@Composable
private fun AuthTab(text: String, active: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Clip comes before background and clickable, so the highlight fill and the touch ripple both
    // follow the rounded 10.dp corners.
    Box(
        modifier.height(44.dp).clip(RoundedCornerShape(10.dp))
            .background(if (active) Color(0xFF1A1A1A) else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = if (active) Color.White else Color(0xFF6F6F6F),
            fontSize = 12.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal, letterSpacing = 1.sp)
    }
}

@Composable
private fun Field(value: String, onValueChange: (String) -> Unit, label: String,
                  keyboardType: KeyboardType, password: Boolean = false, singleLine: Boolean = true) {
    // PasswordVisualTransformation only masks the displayed characters; onValueChange still
    // receives the plain text, and keyboardType only hints which keyboard the input method should
    // show.
    OutlinedTextField(value = value, onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(), label = { Text(label, color = Color(0xFF6F6F6F)) },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine, shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = BellazoTextPrimary, unfocusedTextColor = BellazoTextPrimary,
            focusedContainerColor = BellazoSurface, unfocusedContainerColor = BellazoSurface,
            cursorColor = Color.White,
            focusedBorderColor = Color(0x40FFFFFF), unfocusedBorderColor = Color(0x14FFFFFF),
            focusedLabelColor = BellazoTextSecondary, unfocusedLabelColor = Color(0xFF6F6F6F)))
}
