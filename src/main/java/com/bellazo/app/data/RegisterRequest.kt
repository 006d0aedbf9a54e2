/*
 * Serializable request body with a username, a password and an optional promo code that defaults
 * to null.
 */
package com.bellazo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val username: String,
    val password: String,
    val promo: String? = null
)
