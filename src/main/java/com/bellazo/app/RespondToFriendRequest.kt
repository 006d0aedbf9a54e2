/*
 * Forwards username and action to BellazoApi.friendRespond and returns its SimpleResponse.
 */
package com.bellazo.app

import com.bellazo.app.data.SimpleResponse
import com.bellazo.app.data.BellazoApi

suspend fun respondToFriendRequest(username: String, action: String): SimpleResponse {
            return BellazoApi.friendRespond(username, action)
        }
