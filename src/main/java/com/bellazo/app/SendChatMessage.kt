package com.bellazo.app

import androidx.compose.runtime.MutableState
import com.bellazo.app.data.MessageDto
import com.bellazo.app.data.BellazoApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Any exception, including a null peer or failed request, is swallowed, and the message is then
 * never appended.
 */
suspend fun sendChatMessage(text: String, chatPeer: MutableState<String?>, messages: MutableState<List<MessageDto>>) {
            try {
                withContext(Dispatchers.IO) { BellazoApi.sendMessage(chatPeer.value!!, text) }
                // Appended locally only after the send returns, using a fixed "now" timestamp
                // instead of a server time.
                messages.value = messages.value + MessageDto(true, text, "now")
            } catch (_: Exception) {}
        }
