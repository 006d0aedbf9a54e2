/*
 * Fetches the user, keys and balance one after another and bundles them in a Triple; the first
 * failure stops the rest and reaches the caller.
 */
package com.bellazo.app.ui

import com.bellazo.app.data.BalanceResponse
import com.bellazo.app.data.KeysResponse
import com.bellazo.app.data.BellazoApi
import com.bellazo.app.data.UserDto

internal suspend fun refreshAll(): Triple<UserDto, KeysResponse, BalanceResponse> {
    val me = BellazoApi.me()
    val keys = BellazoApi.keys()
    val balance = BellazoApi.balance()
    return Triple(me, keys, balance)
}
