/*
 * Serializable message payload whose recipient is encoded under the JSON key to_username.
 */
package com.bellazo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    @SerialName("to_username") val toUsername: String,
    val text: String
)
