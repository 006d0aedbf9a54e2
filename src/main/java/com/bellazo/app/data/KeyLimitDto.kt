/*
 * Decodes key-limit data from JSON, mapping snake_case field names onto Kotlin properties.
 */
package com.bellazo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent fields take these defaults, so an empty object reads as one allowed key that can be
 * created.
 */
@Serializable
data class KeyLimitDto(
    val tariff: String? = null,
    @SerialName("extra_limit") val extraLimit: Int = 0,
    @SerialName("allowed_total") val allowedTotal: Int = 1,
    val existing: Int = 0,
    @SerialName("can_create") val canCreate: Boolean = true,
    @SerialName("has_subscription") val hasSubscription: Boolean = true,
)
