/*
 * Sends a friend request for u through BellazoApi and returns nothing.
 */
package com.bellazo.app

import com.bellazo.app.data.BellazoApi

suspend fun sendFriendRequest(u: String) {
            BellazoApi.friendRequest(u)
        }
