/*
 * Holds one user record decoded by kotlinx.serialization, with SerialName mapping snake_case JSON
 * keys onto camelCase properties.
 */
package com.bellazo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and username lack defaults, so JSON missing any other key still decodes, while a payload
 * without id or username fails to decode.
 */
@Serializable
data class UserDto(
    val id: Long,
    val username: String,
    val role: String = "user",
    val balance: Long = 0,
    val blocked: Boolean = false,
    @SerialName("subscription_expires") val subscriptionExpires: String? = null,
    @SerialName("traffic_total") val trafficTotal: Long = 0,
    @SerialName("created_at") val createdAt: String = "",
    val tariff: String? = null,
    @SerialName("promo_code") val promoCode: String = "",
    @SerialName("relaunch_seen") val relaunchSeen: Boolean = false,
    @SerialName("trial_offer") val trialOffer: Boolean = false,
    val avatar: String = "",
)
