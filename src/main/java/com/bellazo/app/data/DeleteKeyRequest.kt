/*
 * Serializable request body whose keyId property is encoded under the name key_id.
 */
package com.bellazo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteKeyRequest(@SerialName("key_id") val keyId: String)
