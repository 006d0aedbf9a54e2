/*
 * Holds the whole screen state as one immutable snapshot: login and user, loading and error, keys,
 * balance, VPN connection state, key limits and any busy action.
 */
package com.bellazo.app.ui

import com.bellazo.app.data.KeyDto
import com.bellazo.app.data.UserDto
import com.bellazo.app.data.VpnState

/**
 * Every field has a default, so UiState() is a logged-out, disconnected state with no keys, a
 * limit of one key and key creation allowed; copy() yields updated states.
 */
data class UiState(
    val loggedIn: Boolean = false,
    val user: UserDto? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val keys: List<KeyDto> = emptyList(),
    val keysLoading: Boolean = false,
    val balance: Long = 0,
    val vpnState: VpnState = VpnState.DISCONNECTED,
    val activeKeyName: String = "",
    val selectedKeyName: String = "",
    val canCreateKey: Boolean = true,
    val hasSubscription: Boolean = true,
    val keyLimitExisting: Int = 0,
    val keyLimitTotal: Int = 1,
    val actionBusy: String? = null,
    val refreshVersion: Int = 0,
)
