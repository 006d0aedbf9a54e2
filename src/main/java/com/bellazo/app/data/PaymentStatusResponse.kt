/*
 * Decodes status, amount and balance from JSON, with absent fields defaulting to empty or zero.
 */
package com.bellazo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentStatusResponse(
    val status: String = "",
    val amount: Long = 0L,
    val balance: Long = 0L
)
