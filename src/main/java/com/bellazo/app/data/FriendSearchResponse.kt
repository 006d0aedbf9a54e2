/*
 * Holds the users a friend search returned; a missing users key decodes as an empty list.
 */
package com.bellazo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FriendSearchResponse(
    val users: List<FriendUserDto> = emptyList()
)
