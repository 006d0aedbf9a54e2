/*
 * Decodes a transfer reply; if the balance field is missing, it decodes as zero.
 */
package com.bellazo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TransferResponse(
    val balance: Long = 0,
)
