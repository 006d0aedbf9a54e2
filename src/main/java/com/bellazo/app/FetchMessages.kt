/*
 * Fetches messages for the peer currently held in chatPeer through BellazoApi.
 */
package com.bellazo.app

import androidx.compose.runtime.MutableState
import com.bellazo.app.data.MessagesResponse
import com.bellazo.app.data.BellazoApi

suspend fun fetchMessages(chatPeer: MutableState<String?>): MessagesResponse {
            // Throws NullPointerException when chatPeer.value is null.
            return BellazoApi.messages(chatPeer.value!!)
        }
