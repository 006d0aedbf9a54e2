package com.bellazo.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.composables.icons.lucide.ArrowLeft
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.UserPlus
import com.bellazo.app.data.ContactDto
import com.bellazo.app.data.FriendUserDto
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ChatListScreen(
    contacts: List<ContactDto>, loading: Boolean, incomingRequests: List<FriendUserDto>, requestsBusy: Boolean,
    onOpenChat: (String) -> Unit, onBack: () -> Unit,
    onSearch: suspend (String) -> List<FriendUserDto>, onAddFriend: suspend (String) -> Unit,
    onRespond: suspend (String, String) -> Unit,
) {
    var addOpen by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<FriendUserDto>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    var addMsg by remember { mutableStateOf<String?>(null) }
    var addMsgIsErr by remember { mutableStateOf(false) }
    var sentAnimation by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().background(Color(0xFF050505))) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Lucide.ArrowLeft, null, tint = Color(0xFFF5F5F5), modifier = Modifier.size(19.dp)) }
            Text("связь", color = Color(0xFFF5F5F5), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { addOpen = true }) { Icon(Lucide.UserPlus, null, tint = BellazoGreen, modifier = Modifier.size(18.dp)) }
        }
        // The banner slides in from half its own height above its final position.
        AnimatedVisibility(visible = sentAnimation, enter = fadeIn() + slideInVertically { -it / 2 }, exit = fadeOut()) {
            Text("заявка отправлена", color = BellazoGreen, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp))
        }
        if (incomingRequests.isNotEmpty()) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp).clip(RoundedCornerShape(16.dp)).background(Color(0xFF12141C)).border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(16.dp)).padding(horizontal = 14.dp, vertical = 10.dp)) {
                Text("заявки в друзья", color = Color(0xFF8A8A8A), fontSize = 10.sp, letterSpacing = 2.sp)
                Spacer(Modifier.height(8.dp))
                incomingRequests.forEach { u ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        AvatarImage(u.avatar, u.username, Modifier.size(36.dp), 14.sp)
                        Spacer(Modifier.width(12.dp))
                        Text(u.username, color = Color(0xFFF5F5F5), fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                        // All three actions pass the username plus an action string to
                        // `onRespond`. They are disabled together while `requestsBusy` is true,
                        // but a coroutine already launched still runs to completion.
                        Text("принять", color = BellazoGreen, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clip(RoundedCornerShape(100)).background(Color(0xFF101D14)).border(1.dp, Color(0x666CF2A1), RoundedCornerShape(100)).clickable(enabled = !requestsBusy) { scope.launch { onRespond(u.username, "accept") } }.padding(horizontal = 12.dp, vertical = 7.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("отклонить", color = Color(0xFF8A8A8A), fontSize = 13.sp, modifier = Modifier.clip(RoundedCornerShape(100)).clickable(enabled = !requestsBusy) { scope.launch { onRespond(u.username, "decline") } }.padding(horizontal = 10.dp, vertical = 7.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("блок", color = Color(0xFFFF5A5A), fontSize = 12.sp, modifier = Modifier.clip(RoundedCornerShape(100)).clickable(enabled = !requestsBusy) { scope.launch { onRespond(u.username, "block") } }.padding(horizontal = 8.dp, vertical = 7.dp))
                    }
                }
            }
        }
        // The loading text replaces the list only when there is nothing to show, so a refresh
        // keeps already loaded contacts on screen.
        if (loading && contacts.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("загрузка…", color = Color(0xFF6F6F6F), fontSize = 13.sp) }
        } else if (contacts.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("пока никого нет", color = Color(0xFF6F6F6F), fontSize = 13.sp) }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
                // Items have no key, so rows are matched by position when the list changes.
                items(contacts) { c ->
                    ChatListContactItem(contact = c, onOpen = { onOpenChat(c.username) })
                }
            }
        }
    }
    // Debounced user search; queries shorter than two characters clear the results
    LaunchedEffect(query) {
        // Trimmed length decides here and in the "not found" check below, so two spaces around one
        // letter still count as too short. Clearing `searching` matters because a longer query may
        // have been cancelled mid-search.
        if (query.trim().length < 2) { results = emptyList(); searching = false; return@LaunchedEffect }
        // Set before the delay so the dialog shows "searching" instead of "not found" while the
        // user is still typing.
        searching = true
        // A change to `query` restarts this effect and cancels the pending delay. Only the last
        // query held for 350 ms reaches `onSearch`, and an older search never overwrites newer
        // results.
        delay(350)
        // A failed search shows the same empty state as no matches.
        results = try { onSearch(query.trim()) } catch (_: Exception) { emptyList() }
        searching = false
    }
    if (addOpen) {
        // Resets every dialog field so reopening starts blank. Clearing `query` also restarts the
        // search effect, which empties `results`.
        val closeDialog = { addOpen = false; query = ""; results = emptyList(); addMsg = null; addMsgIsErr = false }
        AlertDialog(
            onDismissRequest = closeDialog,
            confirmButton = { Text("Закрыть", Modifier.padding(8.dp).clickable { closeDialog() }, color = Color(0xFF8A8A8A)) },
            title = { Text("Добавить друга", color = Color(0xFFF5F5F5), fontSize = 16.sp, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // Any edit drops the previous add result so it cannot be read as referring to
                    // the new text.
                    OutlinedTextField(value = query, onValueChange = { query = it; addMsg = null; addMsgIsErr = false }, modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("логин", color = Color(0xFF6F6F6F)) }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                        shape = RoundedCornerShape(14.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color(0xFFF5F5F5), unfocusedTextColor = Color(0xFFF5F5F5),
                            focusedContainerColor = Color(0xFF0C0C0C), unfocusedContainerColor = Color(0xFF0C0C0C),
                            cursorColor = Color.White,
                            focusedBorderColor = Color(0x40FFFFFF), unfocusedBorderColor = Color(0x14FFFFFF),
                        ))
                    Spacer(Modifier.height(10.dp))
                    // Order matters: `searching` wins, so stale results and "not found" are hidden
                    // during the debounce. For a query under two trimmed characters, `results` is
                    // empty and the last branch draws nothing.
                    when {
                        searching -> Text("поиск…", color = Color(0xFF6F6F6F), fontSize = 13.sp)
                        results.isEmpty() && query.trim().length >= 2 -> Text("ничего не найдено", color = Color(0xFF6F6F6F), fontSize = 13.sp)
                        else -> results.forEach { u ->
                            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable {
                                // The scope belongs to the screen, not the dialog, so the request
                                // finishes even if the dialog closes first. Its message is then
                                // cleared when the dialog is reopened or closed.
                                scope.launch {
                                    try {
                                        onAddFriend(u.username)
                                        addMsg = "${u.username} добавлен"
                                        addMsgIsErr = false
                                        // Set only on success. The banner above the list stays
                                        // visible after the dialog closes.
                                        sentAnimation = true
                                    } catch (e: Exception) {
                                        // An exception without a message leaves `addMsg` null, so
                                        // the failure shows no text.
                                        addMsg = e.message
                                        addMsgIsErr = true
                                    }
                                }
                            }.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                AvatarImage(u.avatar, u.username, Modifier.size(32.dp), 13.sp)
                                Spacer(Modifier.width(12.dp))
                                Text(u.username, color = Color(0xFFF5F5F5), fontSize = 14.sp, modifier = Modifier.weight(1f))
                                Text("добавить", color = BellazoGreen, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                    // `addMsg` is delegated state, so Kotlin cannot smart-cast it after the null
                    // check; `!!` re-reads the same value within this composition.
                    if (addMsg != null) { Spacer(Modifier.height(8.dp)); Text(addMsg!!, color = if (addMsgIsErr) Color(0xFFFF5A5A) else BellazoGreen, fontSize = 13.sp) }
                }
            },
            containerColor = Color(0xFF141414),
            titleContentColor = Color(0xFFF5F5F5),
            textContentColor = Color(0xFF8A8A8A),
        )
    }
}
