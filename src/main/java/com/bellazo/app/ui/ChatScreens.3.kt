package com.bellazo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellazo.app.R
import com.bellazo.app.data.MessageDto
import kotlinx.coroutines.launch

/**
 * Renders one conversation: a header, the message list, and either an input row or a read-only
 * notice. With isChannel set, the header shows the site logo and a fixed title, and both sending
 * and transfers are hidden.
 */
@Composable
fun ChatScreen(
    peer: String,
    peerAvatar: String,
    messages: List<MessageDto>,
    loading: Boolean,
    isChannel: Boolean = false,
    onSend: (String) -> Unit,
    onBack: () -> Unit,
    onTransfer: suspend (toUsername: String, amount: Long) -> Unit
) {
    val scope = rememberCoroutineScope()
    // These states use remember, so they survive recomposition but are lost when the activity is
    // recreated.
    var text by remember { mutableStateOf("") }
    var transferOpen by remember { mutableStateOf(false) }
    var amountText by remember { mutableStateOf("") }
    var transferMsg by remember { mutableStateOf<String?>(null) }
    var transferBusy by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // прокрутка к последнему сообщению при каждом новом
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1) }
    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF050505))
            .imePadding()
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "назад", tint = Color(0xFFF5F5F5)) }
            if (isChannel) {
                // Лого-кружок канала
                Box(
                    Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF161828))
                        .border(1.dp, Color(0x55FFFFFF), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The logo is decorative, so it has no content description.
                    Image(
                        painter = painterResource(R.drawable.site_icon),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp)
                    )
                }
            } else {
                AvatarImage(peerAvatar, peer, Modifier.size(34.dp), 14.sp)
            }
            Spacer(Modifier.width(12.dp))
            // The weight lets the name take the leftover width, which pushes the channel label or
            // the transfer button to the far right.
            Text(if (isChannel) "Администрация BELLAZO" else peer, color = Color(0xFFF5F5F5), fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), fontSize = 17.sp)
            if (isChannel) {
                Text("официальный канал", color = Color(0xFF8A8AFE), fontSize = 10.sp, letterSpacing = 1.sp)
            } else {
                // «перевести» — открывает свой диалог суммы
                Text(
                    "перевести",
                    color = BellazoGreen,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .clip(RoundedCornerShape(100))
                        .background(Color(0xFF0C0C0C))
                        .border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(100))
                        .clickable { transferOpen = true; amountText = ""; transferMsg = null }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                )
            }
        }
        // The weight makes the list fill the space between the header and the bottom row. Without
        // it, a long history would push the input off screen.
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(14.dp, 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The second argument is false in channels, so the bubble layout there differs from a
            // direct chat.
            items(messages) { m ->
                MessageBubble(m, !isChannel)
            }
        }
        if (isChannel) {
            // Канал только для чтения
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Center
            ) {
                Text(
                    "канал только для чтения — здесь публикует Администрация BELLAZO",
                    color = Color(0xFF555555),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center
                )
            }
        } else {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // There is no singleLine here, so messages may span several lines, unlike the amount
            // field.
            OutlinedTextField(
                text,
                { text = it },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(100),
                placeholder = { Text("сообщение…", color = Color(0xFF8A8A8A)) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color(0xFFF5F5F5),
                    unfocusedTextColor = Color(0xFFF5F5F5),
                    focusedContainerColor = Color(0xFF0C0C0C),
                    unfocusedContainerColor = Color(0xFF0C0C0C),
                    cursorColor = Color.White,
                    focusedBorderColor = Color(0x40FFFFFF),
                    unfocusedBorderColor = Color(0x14FFFFFF)
                )
            )
            Spacer(Modifier.width(10.dp))
            Box(
                Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(Color.White)
                    .clickable { if (text.trim().isNotEmpty()) { onSend(text); text = "" } },
                contentAlignment = Alignment.Center
            ) { Icon(Icons.AutoMirrored.Filled.Send, "отправить", tint = Color.Black, modifier = Modifier.size(18.dp)) }
        }
        }

        // Диалог перевода (вызывается кнопкой «перевести» в шапке)
        // ник подставляется автоматически (peer), поле — только сумма
        if (transferOpen) {
            AlertDialog(
                onDismissRequest = { transferOpen = false },
                title = { Text("Перевести → $peer") },
                text = {
                    Column {
                        OutlinedTextField(
                            amountText,
                            { amountText = it.filter { c -> c.isDigit() }.take(6) },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            placeholder = { Text("сумма от 1 до 999999", color = Color(0xFF8A8A8A).copy(alpha = 0.6f), fontSize = 13.sp) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            shape = RoundedCornerShape(14.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = Color(0xFFF5F5F5),
                                unfocusedTextColor = Color(0xFFF5F5F5),
                                focusedContainerColor = Color(0xFF0C0C0C),
                                unfocusedContainerColor = Color(0xFF0C0C0C),
                                cursorColor = Color.White,
                                focusedBorderColor = Color(0x40FFFFFF),
                                unfocusedBorderColor = Color(0x14FFFFFF)
                            )
                        )
                        Spacer(Modifier.height(8.dp))
                        Text("деньги спишутся с баланса и придут другу", color = Color(0xFF555555), fontSize = 11.sp)
                        transferMsg?.let {
                            Spacer(Modifier.height(8.dp))
                            Text(it, color = BellazoGreen, fontSize = 13.sp)
                        }
                    }
                },
                confirmButton = {
                    TextButton(
                        enabled = !transferBusy,
                        onClick = {
                            val a = amountText.toLongOrNull() ?: 0L
                            if (peer.isEmpty() || a <= 0) { transferMsg = "укажи сумму от 1 до 999999"; return@TextButton }
                            transferBusy = true
                            scope.launch {
                                onTransfer(peer, a)
                                // These lines run only after onTransfer returns normally. The
                                // dialog stays open, showing the result with a cleared amount,
                                // ready for another transfer.
                                transferMsg = "успех: перевод отправлен"
                                amountText = ""
                                transferBusy = false
                            }
                        }
                    ) { Text(if (transferBusy) "…" else "перевести") }
                },
                dismissButton = {
                    Text(
                        "Отмена",
                        modifier = Modifier
                            .padding(8.dp)
                            .clickable { transferOpen = false },
                        color = Color(0xFF8A8A8A)
                    )
                },
                containerColor = Color(0xFF141414),
                titleContentColor = Color(0xFFF5F5F5),
                textContentColor = Color(0xFF8A8A8A)
            )
        }
    }
}
