/*
 * Holds a decoded list of friend user entries; if the requests field is absent, decoding yields an
 * empty list.
 */
package com.bellazo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FriendRequestsResponse(
    val requests: List<FriendUserDto> = emptyList()
)
