/*
 * Maps the JSON keys invoice_id, payment_id and payment_url onto properties; absent keys decode as
 * zero or empty strings.
 */
package com.bellazo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentCreateResponse(
    @SerialName("invoice_id") val invoiceId: Long = 0L,
    @SerialName("payment_id") val paymentId: String = "",
    @SerialName("payment_url") val paymentUrl: String = ""
)
