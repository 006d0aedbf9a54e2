/*
 * Serializable transfer body; the recipient is sent under the JSON key to_username, next to
 * amount.
 */
package com.bellazo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransferRequest(
    @SerialName("to_username") val toUsername: String,
    val amount: Long,
)
