/*
 * Serializable reply carrying an auth token and its user record.
 */
package com.bellazo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(val token: String, val user: UserDto)
