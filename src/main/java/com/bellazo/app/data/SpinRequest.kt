/*
 * Serializable request model that carries a prize type and an optional amount.
 */
package com.bellazo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * prizeType is encoded under the key prize_type, and amount defaults to null when not given.
 */
@Serializable
data class SpinRequest(
    @SerialName("prize_type") val prizeType: String,
    val amount: Int? = null,
)
