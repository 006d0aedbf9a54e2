/*
 * Searches friends matching q through BellazoApi and returns its response.
 */
package com.bellazo.app

import com.bellazo.app.data.FriendSearchResponse
import com.bellazo.app.data.BellazoApi

suspend fun searchFriends(q: String): FriendSearchResponse {
            return BellazoApi.friendsSearch(q)
        }
