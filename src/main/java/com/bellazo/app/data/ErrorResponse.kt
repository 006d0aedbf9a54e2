/*
 * Serializable error body; detail takes its default when absent from decoded input.
 */
package com.bellazo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(val detail: String = "")
