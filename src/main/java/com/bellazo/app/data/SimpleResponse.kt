/*
 * Serializable response model that carries a single status string.
 */
package com.bellazo.app.data

import kotlinx.serialization.Serializable

/**
 * Status defaults to empty, so a body without it still decodes.
 */
@Serializable
data class SimpleResponse(val status: String = "")
