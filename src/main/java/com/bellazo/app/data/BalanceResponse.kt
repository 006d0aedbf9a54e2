/*
 * Serializable balance reply whose balance defaults to zero when absent.
 */
package com.bellazo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BalanceResponse(val balance: Long = 0)
