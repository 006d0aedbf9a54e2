/*
 * Serializable history entry read from JSON keyed created_at for createdAt; any missing field
 * takes its default, amount zero.
 */
package com.bellazo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HistoryItemDto(
    val type: String = "",
    val amount: Long = 0L,
    val note: String = "",
    @SerialName("created_at")
    val createdAt: String = ""
)
