package com.bellazo.app.data

import kotlinx.serialization.Serializable

// ---------- Payments ----------

@Serializable
data class PaymentCreateRequest(
    val amount: Long
)
