package com.bellazo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
private fun Composer(onSend: (String) -> Unit, onAttach: () -> Unit, onTransfer: suspend (String, Long) -> String?, peer: String) {
    var text by remember { mutableStateOf("") }
    var transferOpen by remember { mutableStateOf(false) }
    var amountText by remember { mutableStateOf("") }
    var transferMsg by remember { mutableStateOf<String?>(null) }
    var transferBusy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(modifier = Modifier.fillMaxWidth().background(PhCais),
        horizontalAlignment = Alignment.CenterHorizontally) {
        if (transferOpen) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)) {
                // Editing the amount hides any earlier result so a stale message never sits next
                // to a new value.
                OutlinedTextField(value = amountText, onValueChange = { amountText = it; transferMsg = null },
                    placeholder = { Text("сумма, ₽ (тест b2c)") }, singleLine = true, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(6.dp))
                Surface(color = Accent, shape = RoundedCornerShape(8.dp)) {
                    Text(
                        if (transferBusy) "…" else "Перевести",
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(8.dp).clickable(enabled = !transferBusy) {
                            val amt = amountText.toLongOrNull()
                            // toLongOrNull rejects decimals, blanks and values past Long range, so
                            // "10.5" or "" both land here; zero and negatives are refused before
                            // any transfer starts.
                            if (amt == null || amt <= 0) { transferMsg = "введи сумму"; return@clickable }
                            transferBusy = true; transferMsg = null
                            // The launch outlives this click; finally clears transferBusy even
                            // when onTransfer throws, so the button never stays locked. A null
                            // result from onTransfer clears the message, and an exception without
                            // a message shows the generic error text.
                            scope.launch { try { transferMsg = onTransfer(peer, amt) } catch (e: Throwable) { transferMsg = e.message ?: "ошибка" } finally { transferBusy = false } }
                        },
                    )
                }
                Spacer(Modifier.width(6.dp))
                // Closing also clears the message, but amountText is kept, so reopening shows the
                // last amount typed.
                AccentButton(label = "✕", subtle = true) { transferOpen = false; transferMsg = null }
            }
            if (transferMsg != null) Text(transferMsg!!, color = Accent, modifier = Modifier.padding(start = 12.dp, bottom = 4.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp)) {
            AccentButton(label = "Перевести", subtle = true) { transferOpen = !transferOpen }
            Spacer(Modifier.width(6.dp))
            AccentButton(label = "📎", subtle = true, onClick = onAttach)
            Spacer(Modifier.width(6.dp))
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = { Text("Сообщение…") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            AccentButton(label = "▶", accent = true) {
                // Blank or whitespace-only text is never sent; the field is cleared only after
                // onSend is called.
                if (text.isNotBlank()) { onSend(text); text = "" }
            }
        }
    }
}
