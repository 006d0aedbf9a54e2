/*
 * Serializable user record; a missing username or avatar decodes as an empty string.
 */
package com.bellazo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FriendUserDto(
    val username: String = "",
    val avatar: String = ""
)
