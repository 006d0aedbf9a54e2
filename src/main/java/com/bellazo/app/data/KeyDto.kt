/*
 * Holds one key record decoded from JSON, with snake_case field names mapped onto Kotlin
 * properties.
 */
package com.bellazo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing field does not fail decoding; only id may be null.
 */
@Serializable
data class KeyDto(
    val id: String? = null,
    val name: String = "BELLAZO key",
    val config: String = "",
    @SerialName("vpn_link") val vpnLink: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("client_id") val clientId: String = "",
    @SerialName("is_trial") val isTrial: Boolean = false,
    @SerialName("expires_at") val expiresAt: String = "",
    val source: String = "awp",
)
