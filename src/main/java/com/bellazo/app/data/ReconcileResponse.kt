/*
 * Decodes a credited count and a balance from JSON; either field defaults to zero when absent.
 */
package com.bellazo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReconcileResponse(
    val credited: Int = 0,
    val balance: Long = 0L
)
