package com.bellazo.app

import androidx.compose.runtime.MutableState
import com.bellazo.app.data.MessageDto
import com.bellazo.app.data.BellazoApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns null once the message is sent and appended. Any exception, including a null peer or
 * failed request, is returned as the text to show, and the message is then not appended.
 */
suspend fun sendChatMessage(text: String, chatPeer: MutableState<String?>, messages: MutableState<List<MessageDto>>): String? {
            try {
                withContext(Dispatchers.IO) { BellazoApi.sendMessage(chatPeer.value!!, text) }
                // Appended locally only after the send returns, using a fixed "now" timestamp
                // instead of a server time.
                messages.value = messages.value + MessageDto(true, text, "now")
            } catch (e: Exception) { return (e as? BellazoApi.ApiException)?.message ?: "не удалось отправить сообщение" }
            return null
        }
