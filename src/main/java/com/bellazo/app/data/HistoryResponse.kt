/*
 * Decodes a history payload whose history list becomes empty when the field is absent.
 */
package com.bellazo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HistoryResponse(val history: List<HistoryItemDto> = emptyList())
