/*
 * Stores a new VPN state together with the active key name, which is empty if VpnManager.get()
 * yields null.
 */
package com.bellazo.app.ui

import com.bellazo.app.data.VpnManager
import com.bellazo.app.data.VpnState

internal fun MainViewModel.updateVpnState(newState: VpnState) {
    _state.value = _state.value.copy(
        vpnState = newState,
        activeKeyName = VpnManager.get()?.activeKeyName.orEmpty()
    )
}
