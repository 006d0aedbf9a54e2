/*
 * Decodes a key list with its limit; absent fields become an empty list and default limits.
 */
package com.bellazo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class KeysResponse(
    val keys: List<KeyDto> = emptyList(),
    val limit: KeyLimitDto = KeyLimitDto(),
)
