/*
 * Calls BellazoApi.register with the username trimmed; password and promo pass unchanged.
 */
package com.bellazo.app.ui

import com.bellazo.app.data.AuthResponse
import com.bellazo.app.data.BellazoApi

suspend fun registerRequest(username: String, password: String, promo: String): AuthResponse =
    BellazoApi.register(username.trim(), password, promo)
