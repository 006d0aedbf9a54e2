/*
 * Serializable body with one required username string; decoding fails if the field is absent.
 */
package com.bellazo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FriendSearchRequest(
    val username: String
)
