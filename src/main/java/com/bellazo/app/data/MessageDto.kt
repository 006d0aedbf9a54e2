/*
 * Serializable message record whose fields all have defaults, so absent keys still decode.
 */
package com.bellazo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageDto(
    val me: Boolean = false,
    val text: String = "",
    @SerialName("created_at") val createdAt: String = "",
)
