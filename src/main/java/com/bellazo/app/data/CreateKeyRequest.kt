/*
 * Serializable request body holding a single name property, nothing else.
 */
package com.bellazo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateKeyRequest(val name: String)
