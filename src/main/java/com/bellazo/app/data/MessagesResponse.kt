/*
 * Serializable peer details plus a message list; missing keys decode as empty strings or lists.
 */
package com.bellazo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessagesResponse(
    val peer: String = "",
    @SerialName("peer_avatar") val peerAvatar: String = "",
    val messages: List<MessageDto> = emptyList(),
)
