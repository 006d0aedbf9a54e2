/*
 * Logs in via BellazoApi, trimming whitespace around the username but not the password.
 */
package com.bellazo.app.ui

import com.bellazo.app.data.AuthResponse
import com.bellazo.app.data.BellazoApi

internal suspend fun requestLogin(username: String, password: String): AuthResponse =
    BellazoApi.login(username.trim(), password)
