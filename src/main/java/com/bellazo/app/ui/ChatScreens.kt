/*
 * Draws the friend list screen and the one-to-one chat screen with Compose, plus a second inline
 * message composer and helpers that build coroutine blocks for friend actions. Contacts, requests
 * and messages arrive as parameters and are only displayed; every change leaves through the
 * callbacks, so the screens keep only UI state such as dialog flags, typed text and outcome
 * messages in remembered state. Suspend callbacks (search, add friend, respond, transfer) run on a
 * scope from rememberCoroutineScope, so they are cancelled when their screen leaves composition.
 * The helpers at the end wrap MutableState reads and writes and turn a user plus an action string
 * into the block that a launch runs.
 */
package com.bellazo.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import com.bellazo.app.data.ContactDto
import com.bellazo.app.data.FriendUserDto
import com.bellazo.app.data.MessageDto
import com.composables.icons.lucide.ArrowLeft
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.UserPlus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds all add-friend dialog state locally and resets it together in closeDialog. The three
 * suspend callbacks run on the composition-bound scope, and the list reloads only if the caller
 * changes the parameters. A successful respond or add therefore shows up in the list only after
 * the caller passes new data in.
 */
@Composable
fun ChatListScreen(
    contacts: List<ContactDto>, loading: Boolean, incomingRequests: List<FriendUserDto>, requestsBusy: Boolean,
    onOpenChat: (String) -> Unit, onBack: () -> Unit,
    onSearch: suspend (String) -> List<FriendUserDto>, onAddFriend: suspend (String) -> Unit,
    onRespond: suspend (String, String) -> Unit,
) {
    // Whether the add-friend dialog is shown; closing it also clears the query, results and the
    // outcome message.
    var addOpen by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<FriendUserDto>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    var addMsg by remember { mutableStateOf<String?>(null) }
    var addMsgIsErr by remember { mutableStateOf(false) }
    // Only a successful add writes this, and always to true, so once set the banner stays for the
    // rest of this screen's life.
    var sentAnimation by remember { mutableStateOf(false) }
    // Coroutines from this scope are cancelled when ChatListScreen leaves composition, including
    // any search or add that is still running.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().background(BellazoBackground)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Lucide.ArrowLeft, null, tint = BellazoTextPrimary, modifier = Modifier.size(19.dp)) }
            Text("связь", color = BellazoTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { addOpen = true }) { Icon(Lucide.UserPlus, null, tint = BellazoGreen, modifier = Modifier.size(18.dp)) }
        }
        // The lambda gets the banner's full height, so a 40 px tall banner starts 20 px above its
        // place and slides down while fading in.
        AnimatedVisibility(visible = sentAnimation, enter = fadeIn() + slideInVertically { -it / 2 }, exit = fadeOut()) {
            Text("заявка отправлена", color = BellazoGreen, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp))
        }
        // Requests are drawn with forEach inside a Column rather than lazily, so every request row
        // is composed at once.
        if (incomingRequests.isNotEmpty()) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp).clip(RoundedCornerShape(16.dp)).background(Color(0xFF12141C)).border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(16.dp)).padding(horizontal = 14.dp, vertical = 10.dp)) {
                Text("заявки в друзья", color = BellazoTextSecondary, fontSize = 10.sp, letterSpacing = 2.sp)
                Spacer(Modifier.height(8.dp))
                incomingRequests.forEach { u ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        AvatarImage(u.avatar, u.username, Modifier.size(36.dp), 14.sp)
                        Spacer(Modifier.width(12.dp))
                        Text(u.username, color = BellazoTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                        // All three actions pass the username plus an action string to
                        // `onRespond`. They are disabled together while `requestsBusy` is true,
                        // but a coroutine already launched still runs to completion. A refused or
                        // failed answer leaves the request listed until the next reload.
                        Text("принять", color = BellazoGreen, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clip(RoundedCornerShape(100)).background(Color(0xFF101D14)).border(1.dp, Color(0x666CF2A1), RoundedCornerShape(100)).clickable(enabled = !requestsBusy) { scope.launch { runCatching { onRespond(u.username, "accept") } } }.padding(horizontal = 12.dp, vertical = 7.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("отклонить", color = BellazoTextSecondary, fontSize = 13.sp, modifier = Modifier.clip(RoundedCornerShape(100)).clickable(enabled = !requestsBusy) { scope.launch { runCatching { onRespond(u.username, "decline") } } }.padding(horizontal = 10.dp, vertical = 7.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("блок", color = BellazoRed, fontSize = 12.sp, modifier = Modifier.clip(RoundedCornerShape(100)).clickable(enabled = !requestsBusy) { scope.launch { runCatching { onRespond(u.username, "block") } } }.padding(horizontal = 8.dp, vertical = 7.dp))
                    }
                }
            }
        }
        // A refresh that has contacts already keeps showing them. The loading text appears only
        // while loading and the list is still empty. When loading finishes with no contacts, the
        // empty-list message shows instead.
        if (loading && contacts.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("загрузка…", color = Color(0xFF6F6F6F), fontSize = 13.sp) }
        } else if (contacts.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("пока никого нет", color = Color(0xFF6F6F6F), fontSize = 13.sp) }
        } else {
            // items gets no key, so rows are matched by position, and a contact moving in the list
            // reuses the row state of its new slot.
            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
                items(contacts) { c ->
                    ChatListContactItem(contact = c, onOpen = { onOpenChat(c.username) })
                }
            }
        }
    }
    // Debounced user search; queries shorter than two characters clear the results
    LaunchedEffect(query) {
        // The length test uses the trimmed query, so " a " counts as one character and clears the
        // results. Because the effect is keyed on query, every keystroke cancels the running
        // effect, including its delay. Only a query left unchanged for 350 ms reaches onSearch.
        if (query.trim().length < 2) { results = emptyList(); searching = false; return@LaunchedEffect }
        searching = true
        // This delay is where a newer keystroke's cancellation usually lands, before any network
        // call is made.
        delay(350)
        // A failed search shows the same empty state as no matches; a cancelled one (the query
        // changed meanwhile) leaves the states to the newer search.
        results = try { onSearch(query.trim()) } catch (e: Exception) { if (e is CancellationException) throw e; emptyList() }
        // Reached only when the search finished or failed; on cancellation the coroutine ends at
        // the rethrow and leaves searching to the newer run.
        searching = false
    }
    // The dialog exists in composition only while addOpen is true, but its state lives above it
    // and survives closing unless closeDialog clears it.
    if (addOpen) {
        // Setting query to "" also restarts the search effect, which then sees a short query and
        // clears results and searching again.
        val closeDialog = { addOpen = false; query = ""; results = emptyList(); addMsg = null; addMsgIsErr = false }
        AlertDialog(
            onDismissRequest = closeDialog,
            confirmButton = { Text("Закрыть", Modifier.padding(8.dp).clickable { closeDialog() }, color = BellazoTextSecondary) },
            title = { Text("Добавить друга", color = BellazoTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // Typing clears the previous add outcome, so a success or error message
                    // belongs only to the query it was made under.
                    OutlinedTextField(value = query, onValueChange = { query = it; addMsg = null; addMsgIsErr = false }, modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("логин", color = Color(0xFF6F6F6F)) }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                        shape = RoundedCornerShape(14.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = BellazoTextPrimary, unfocusedTextColor = BellazoTextPrimary,
                            focusedContainerColor = BellazoSurface, unfocusedContainerColor = BellazoSurface,
                            cursorColor = Color.White,
                            focusedBorderColor = Color(0x40FFFFFF), unfocusedBorderColor = Color(0x14FFFFFF),
                        ))
                    Spacer(Modifier.height(10.dp))
                    // The branches are checked in order. An ongoing search wins, and the not-found
                    // text needs both no results and a query of at least two trimmed characters.
                    // For a shorter query the else branch runs over an empty list and draws
                    // nothing.
                    when {
                        searching -> Text("поиск…", color = Color(0xFF6F6F6F), fontSize = 13.sp)
                        results.isEmpty() && query.trim().length >= 2 -> Text("ничего не найдено", color = Color(0xFF6F6F6F), fontSize = 13.sp)
                        else -> results.forEach { u ->
                            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable {
                                // Each tap launches its own coroutine on the screen scope. On
                                // success it writes the username-based message, marks it as not an
                                // error and starts the banner. If onAddFriend throws, the three
                                // writes after it are skipped.
                                scope.launch {
                                    try {
                                        onAddFriend(u.username)
                                        addMsg = "${u.username} добавлен"
                                        addMsgIsErr = false
                                        sentAnimation = true
                                    } catch (e: Exception) {
                                        // e.message may be null, and then addMsg becomes null and
                                        // the message line below is hidden even though the error
                                        // flag is set.
                                        addMsg = e.message
                                        addMsgIsErr = true
                                    }
                                }
                            }.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                AvatarImage(u.avatar, u.username, Modifier.size(32.dp), 13.sp)
                                Spacer(Modifier.width(12.dp))
                                Text(u.username, color = BellazoTextPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                                Text("добавить", color = BellazoGreen, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                    // addMsg is a delegated property, so Kotlin cannot smart-cast it after the
                    // null check; the !! relies on both reads seeing the same state value during
                    // this composition.
                    if (addMsg != null) { Spacer(Modifier.height(8.dp)); Text(addMsg!!, color = if (addMsgIsErr) BellazoRed else BellazoGreen, fontSize = 13.sp) }
                }
            },
            containerColor = BellazoSurfaceHigh,
            titleContentColor = BellazoTextPrimary,
            textContentColor = BellazoTextSecondary,
        )
    }
}

/**
 * Shows a header, the message list and either an input row or, for a channel, a read-only note.
 * isChannel also swaps the avatar for a logo and hides the transfer button. It also turns off
 * right alignment of own messages. Sending is synchronous through onSend, while the transfer
 * dialog runs the suspend onTransfer on this screen's scope.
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
    // Cancelled with the screen, so a transfer still running when the user leaves stops and its
    // finally block clears transferBusy in state that is no longer shown.
    val scope = rememberCoroutineScope()
    // The unsent draft; it lives in remembered state and is cleared only after a successful
    // non-blank send.
    var text by remember { mutableStateOf("") }
    // The transfer dialog's open flag, amount, result line and busy flag. They stay as they were
    // when the dialog is dismissed, and the header button resets amount and message on each
    // opening.
    var transferOpen by remember { mutableStateOf(false) }
    var amountText by remember { mutableStateOf("") }
    var transferMsg by remember { mutableStateOf<String?>(null) }
    var transferBusy by remember { mutableStateOf(false) }
    // The scroll effect below is keyed on messages.size. A new fifth message scrolls to index 4,
    // while a list replaced by one of the same length does not scroll.
    val listState = rememberLazyListState()
    // прокрутка к последнему сообщению при каждом новом
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1) }
    // imePadding shrinks the column by the keyboard height, so the input row stays above the
    // keyboard while the weighted list takes the smaller space.
    Column(
        Modifier
            .fillMaxSize()
            .background(BellazoBackground)
            .imePadding()
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back only calls onBack; typed text and dialog state are not saved anywhere else.
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "назад", tint = BellazoTextPrimary) }
            // For a channel, a fixed drawable logo inside a bordered circle replaces the peer
            // avatar.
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
                    Image(
                        painter = painterResource(R.drawable.site_icon),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp)
                    )
                }
            } else {
                // The peer avatar gets peer as its name.
                AvatarImage(peerAvatar, peer, Modifier.size(34.dp), 14.sp)
            }
            Spacer(Modifier.width(12.dp))
            // For a channel the title is a fixed text instead of peer. weight(1f) lets the title
            // take the free width and pushes the trailing label or button to the end.
            Text(if (isChannel) "Администрация BELLAZO" else peer, color = BellazoTextPrimary, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), fontSize = 17.sp)
            // A channel gets a static label. A chat instead gets the transfer button, whose click
            // opens the dialog with the amount and message cleared, so each opening starts empty.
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
                        .background(BellazoSurface)
                        .border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(100))
                        .clickable { transferOpen = true; amountText = ""; transferMsg = null }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                )
            }
        }
        // weight(1f) gives the list all height left between the header and the bottom row, and
        // listState ties it to the scroll effect above.
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(14.dp, 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Passing !isChannel makes every channel post render left-aligned, even ones flagged
            // as the user's own.
            items(messages) { m ->
                MessageBubble(m, !isChannel)
            }
        }
        // A channel offers no input row, so onSend cannot be reached from this screen in channel
        // mode.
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
                    color = BellazoMuted,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center
                )
            }
        } else {
        // The input row shows only for a normal chat.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No singleLine is set, so the field grows with multi-line text inside the weighted
            // width.
            OutlinedTextField(
                text,
                { text = it },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(100),
                placeholder = { Text("сообщение…", color = BellazoTextSecondary) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = BellazoTextPrimary,
                    unfocusedTextColor = BellazoTextPrimary,
                    focusedContainerColor = BellazoSurface,
                    unfocusedContainerColor = BellazoSurface,
                    cursorColor = Color.White,
                    focusedBorderColor = Color(0x40FFFFFF),
                    unfocusedBorderColor = Color(0x14FFFFFF)
                )
            )
            Spacer(Modifier.width(10.dp))
            // The trimmed check only rejects blank drafts; the draft is sent untrimmed, so "  hi "
            // reaches onSend with its spaces, and the field is cleared right after the call.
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
            // Dismissing only closes the dialog; a transfer already launched keeps running and
            // writes its result into state that shows on the next opening only if the header
            // button has not cleared it.
            AlertDialog(
                onDismissRequest = { transferOpen = false },
                title = { Text("Перевести → $peer") },
                text = {
                    Column {
                        // The filter keeps digits and at most six of them. A pasted "1 200,50"
                        // becomes "120050" and "12345678" becomes "123456", so the value stays
                        // within 999999 and parses as a Long. Empty text parses to null, which the
                        // confirm handler treats as 0.
                        OutlinedTextField(
                            amountText,
                            { amountText = it.filter { c -> c.isDigit() }.take(6) },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            placeholder = { Text("сумма от 1 до 999999", color = BellazoTextSecondary.copy(alpha = 0.6f), fontSize = 13.sp) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            shape = RoundedCornerShape(14.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = BellazoTextPrimary,
                                unfocusedTextColor = BellazoTextPrimary,
                                focusedContainerColor = BellazoSurface,
                                unfocusedContainerColor = BellazoSurface,
                                cursorColor = Color.White,
                                focusedBorderColor = Color(0x40FFFFFF),
                                unfocusedBorderColor = Color(0x14FFFFFF)
                            )
                        )
                        Spacer(Modifier.height(8.dp))
                        // A fixed note under the field.
                        Text("деньги спишутся с баланса и придут другу", color = BellazoMuted, fontSize = 11.sp)
                        // The result line is always green, whether it holds the success text or an
                        // error message.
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
                                // Before this launch the confirm handler rejects an empty peer or
                                // a zero amount with the range hint, without setting busy.
                                // transferBusy then disables the confirm button until finally
                                // runs, so this dialog allows one transfer at a time.
                                try {
                                    // On success the dialog stays open with a success line and an
                                    // emptied amount field, so a second tap is rejected until a
                                    // new amount is typed.
                                    onTransfer(peer, a)
                                    transferMsg = "успех: перевод отправлен"
                                    amountText = ""
                                } catch (e: Exception) {
                                    // The exception's message is shown as is, with a fixed
                                    // fallback when it has none.
                                    transferMsg = e.message ?: "ошибка"
                                } finally {
                                    // Runs after success, failure or cancellation, so the button
                                    // is re-enabled in every case.
                                    transferBusy = false
                                }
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
                        color = BellazoTextSecondary
                    )
                },
                containerColor = BellazoSurfaceHigh,
                titleContentColor = BellazoTextPrimary,
                textContentColor = BellazoTextSecondary
            )
        }
    }
}

/**
 * An input bar with an optional inline transfer panel above the send row. Unlike ChatScreen's
 * dialog, onTransfer here returns a String? that becomes the panel's result line. It also catches
 * Throwable, and the amount field takes any text.
 */
@Composable
private fun Composer(onSend: (String) -> Unit, onAttach: () -> Unit, onTransfer: suspend (String, Long) -> String?, peer: String) {
    var text by remember { mutableStateOf("") }
    var transferOpen by remember { mutableStateOf(false) }
    var amountText by remember { mutableStateOf("") }
    var transferMsg by remember { mutableStateOf<String?>(null) }
    var transferBusy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(modifier = Modifier.fillMaxWidth().background(ComposerBackground),
        horizontalAlignment = Alignment.CenterHorizontally) {
        // The panel is toggled by the transfer button in the row below and shows the amount field,
        // a send control and a close button.
        if (transferOpen) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)) {
                // There is no digit filter, so parsing does the checking. "12a" and a 20-digit
                // number that overflows Long both parse to null, and "-5" parses but fails the
                // positive check. Editing clears the last result line.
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
                            if (amt == null || amt <= 0) { transferMsg = "введи сумму"; return@clickable }
                            // Busy is set and the old message cleared before launching, so a
                            // second tap during the call is ignored by clickable(enabled = false).
                            transferBusy = true; transferMsg = null
                            // Whatever onTransfer returns replaces the message, and a null return
                            // hides the line. A thrown error shows its message or a fallback, and
                            // finally re-enables the button.
                            scope.launch { try { transferMsg = onTransfer(peer, amt) } catch (e: Throwable) { transferMsg = e.message ?: "ошибка" } finally { transferBusy = false } }
                        },
                    )
                }
                Spacer(Modifier.width(6.dp))
                // Closing hides the panel and clears the message but keeps the typed amount for
                // the next opening.
                AccentButton(label = "✕", subtle = true) { transferOpen = false; transferMsg = null }
            }
            // The !! relies on the same state value being read twice in this composition, as
            // transferMsg is delegated and cannot be smart-cast.
            if (transferMsg != null) Text(transferMsg!!, color = Accent, modifier = Modifier.padding(start = 12.dp, bottom = 4.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp)) {
            // The same state is flipped, so this button both opens and closes the panel.
            AccentButton(label = "Перевести", subtle = true) { transferOpen = !transferOpen }
            Spacer(Modifier.width(6.dp))
            // Attach has no local logic and only forwards the tap.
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
            // isNotBlank rejects whitespace-only drafts, but the draft is passed on untrimmed
            // before being cleared.
            AccentButton(label = "▶", accent = true) {
                if (text.isNotBlank()) { onSend(text); text = "" }
            }
        }
    }
}

// State accessors and coroutine launch helpers used by the chat list screen.

private fun getAddOpen(addOpenState: MutableState<Boolean>): Boolean = addOpenState.value

/**
 * Each getter and setter reads or writes the value of the MutableState it is given, so calls from
 * anywhere update the state that composed UI observes.
 */
private fun setAddOpen(addOpenState: MutableState<Boolean>, value: Boolean) {
    addOpenState.value = value
}

private fun getQuery(queryState: MutableState<String>): String = queryState.value

private fun setQuery(queryState: MutableState<String>, value: String) {
    queryState.value = value
}

private fun getResults(resultsState: MutableState<List<FriendUserDto>>): List<FriendUserDto> = resultsState.value

private fun setResults(resultsState: MutableState<List<FriendUserDto>>, value: List<FriendUserDto>) {
    resultsState.value = value
}

private fun getSearching(searchingState: MutableState<Boolean>): Boolean = searchingState.value

private fun setSearching(searchingState: MutableState<Boolean>, value: Boolean) {
    searchingState.value = value
}

/**
 * This state type is a non-null String, so "no message" can only be expressed here as some string
 * value, unlike the nullable addMsg inside ChatListScreen.
 */
private fun getAddMsg(addMsgState: MutableState<String>): String = addMsgState.value

// Not private: also written from the add-friend coroutine.
internal fun setAddMsg(addMsgState: MutableState<String>, value: String) {
    addMsgState.value = value
}

private fun getAddMsgIsErr(addMsgIsErrState: MutableState<Boolean>): Boolean = addMsgIsErrState.value

/**
 * Internal like setAddMsg, and written by addFriendBlock in the same coroutine.
 */
internal fun setAddMsgIsErr(addMsgIsErrState: MutableState<Boolean>, value: Boolean) {
    addMsgIsErrState.value = value
}

private fun getSentAnimation(sentAnimationState: MutableState<Boolean>): Boolean = sentAnimationState.value

internal fun setSentAnimation(sentAnimationState: MutableState<Boolean>, value: Boolean) {
    sentAnimationState.value = value
}

/**
 * Launches on the given scope and returns at once; the response runs in the coroutine built by
 * acceptBlock, so errors surface there, not here.
 */
private fun acceptRequest(scope: CoroutineScope, onRespond: suspend (String, String) -> Unit, r: FriendUserDto) {
    // launch returns at once and the Job is dropped. respondBlock has no catch, so a failing
    // onRespond ends this coroutine with its exception, while the inline buttons in ChatListScreen
    // wrap the same call in runCatching.
    scope.launch(block = acceptBlock(onRespond, r))
}

/**
 * Same launch pattern as acceptRequest, with the block built by declineBlock.
 */
private fun declineRequest(scope: CoroutineScope, onRespond: suspend (String, String) -> Unit, r: FriendUserDto) {
    // Differs from acceptRequest only in the action string that declineBlock passes to onRespond.
    scope.launch(block = declineBlock(onRespond, r))
}

/**
 * Same launch pattern, with the block built by blockUserBlock.
 */
private fun blockUser(scope: CoroutineScope, onRespond: suspend (String, String) -> Unit, r: FriendUserDto) {
    // Differs from acceptRequest only in the action string that blockUserBlock passes to
    // onRespond.
    scope.launch(block = blockUserBlock(onRespond, r))
}

/**
 * The states are passed as MutableState objects rather than values, so the launched block writes
 * the outcome into the same state the caller reads.
 */
private fun addFriend(
    scope: CoroutineScope,
    onAddFriend: suspend (String) -> Unit,
    u: FriendUserDto,
    addMsgState: MutableState<String>,
    addMsgIsErrState: MutableState<Boolean>,
    sentAnimationState: MutableState<Boolean>,
) {
    // addFriendBlock catches exceptions itself and writes them into the message state, so this
    // launch does not end with an error from onAddFriend.
    scope.launch(block = addFriendBlock(onAddFriend, u, addMsgState, addMsgIsErrState, sentAnimationState))
}

/** Accent colours of the composer: its background and its action. */
internal val ComposerBackground = BellazoSurface
/**
 * Used both as AccentButton's filled background and as Composer's transfer button and message
 * colour.
 */
internal val Accent = BellazoGreen

/** A small rounded text button: accent is filled green, subtle is outlined, plain is grey. */
@Composable
private fun AccentButton(label: String, subtle: Boolean = false, accent: Boolean = false, onClick: () -> Unit) {
    // accent decides the fill and text colour, and subtle decides the border on its own. With
    // accent and subtle both true the button is green with an outline. With neither it is grey
    // with no visible border.
    Text(
        label,
        color = if (accent) Color.Black else BellazoTextPrimary,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(100))
            .background(if (accent) Accent else if (subtle) Color.Transparent else BellazoSurfaceHigh)
            .border(1.dp, if (subtle) BellazoBorder else Color.Transparent, RoundedCornerShape(100))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    )
}

/** One contact row: avatar, name, last message and its time, and the unread count. */
@Composable
fun ChatListContactItem(contact: ContactDto, onOpen: () -> Unit) {
    // ifBlank falls back to the username for an empty or whitespace-only label, so " " shows the
    // username.
    val name = contact.label.ifBlank { contact.username }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(BellazoSurface)
            .border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(16.dp))
            .clickable(onClick = onOpen)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The same fallback name is passed to the avatar, so a blank label still gives the avatar
        // a name.
        AvatarImage(contact.avatar, name, Modifier.size(42.dp), 16.sp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(name, color = BellazoTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // A blank last message shows a fixed placeholder so the second line keeps its height.
            Text(contact.lastMessage.ifBlank { "нет сообщений" }, color = BellazoTextSecondary, fontSize = 13.sp, maxLines = 1)
        }
        Column(horizontalAlignment = Alignment.End) {
            // Only the last five characters of lastTime are shown; a shorter value is shown whole
            // and an empty one shows nothing.
            Text(contact.lastTime.takeLast(5), color = BellazoMuted, fontSize = 11.sp)
            // The badge appears only for a positive count; zero and negative counts hide it along
            // with its spacer.
            if (contact.unread > 0) {
                Spacer(Modifier.height(4.dp))
                Text(
                    contact.unread.toString(), color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(100)).background(BellazoGreen).padding(horizontal = 7.dp, vertical = 2.dp),
                )
            }
        }
    }
}

/** A message: with showMine, my own go right in white and the peer's left; otherwise all go left. */
@Composable
fun MessageBubble(message: MessageDto, showMine: Boolean) {
    // The message counts as the user's own only when showMine is set and its me flag is true;
    // ChatScreen passes false for channels.
    val mine = showMine && message.me
    // The row fills the width so the arrangement can push an own bubble to the right edge while
    // others stay left.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        Column(
            Modifier
                .clip(RoundedCornerShape(18.dp))
                .background(if (mine) Color.White else BellazoSurfaceHigh)
                .padding(horizontal = 14.dp, vertical = 9.dp),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            // Own bubbles use black text on white, others the primary text colour on the raised
            // surface.
            Text(message.text, color = if (mine) Color.Black else BellazoTextPrimary, fontSize = 14.sp)
            // As in the contact row, only the last five characters of createdAt are shown.
            Text(message.createdAt.takeLast(5), color = if (mine) BellazoMuted else Color(0xFF6F6F6F), fontSize = 10.sp)
        }
    }
}

/**
 * Builds a block that captures r and action and calls onRespond with r.username and that action
 * when run. acceptBlock, declineBlock and blockUserBlock differ only in the action string they
 * pass, and none of them catches a failure.
 */
private fun respondBlock(onRespond: suspend (String, String) -> Unit, r: FriendUserDto, action: String): suspend CoroutineScope.() -> Unit =
    { onRespond(r.username, action) }

/** Accepts the request of [r]. */
private fun acceptBlock(onRespond: suspend (String, String) -> Unit, r: FriendUserDto) = respondBlock(onRespond, r, "accept")

/** Declines the request of [r]. */
private fun declineBlock(onRespond: suspend (String, String) -> Unit, r: FriendUserDto) = respondBlock(onRespond, r, "decline")

/** Blocks [r]. */
private fun blockUserBlock(onRespond: suspend (String, String) -> Unit, r: FriendUserDto) = respondBlock(onRespond, r, "block")

/** Sends the request to [u] and reports the outcome in the dialog's states. */
private fun addFriendBlock(
    onAddFriend: suspend (String) -> Unit,
    u: FriendUserDto,
    addMsgState: MutableState<String>,
    addMsgIsErrState: MutableState<Boolean>,
    sentAnimationState: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    try {
        // If onAddFriend throws, the three writes below are skipped, so neither the success
        // message nor the banner is set.
        onAddFriend(u.username)
        setAddMsg(addMsgState, "${u.username} добавлен")
        setAddMsgIsErr(addMsgIsErrState, false)
        setSentAnimation(sentAnimationState, true)
    } catch (e: Exception) {
        // A null exception message is stored as "", because this state holds a non-null String,
        // and the error flag still marks the outcome as failed.
        setAddMsg(addMsgState, e.message ?: "")
        setAddMsgIsErr(addMsgIsErrState, true)
    }
}
