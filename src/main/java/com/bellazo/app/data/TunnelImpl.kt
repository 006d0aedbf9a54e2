package com.bellazo.app.data

import org.amnezia.awg.backend.Tunnel

/**
 * The tunnel that VpnManager hands to the backend; it keeps the state the backend last reported.
 */
class TunnelImpl(private val name: String) : Tunnel {
    @Volatile
    var state: Tunnel.State = Tunnel.State.DOWN
        private set

    override fun getName(): String = name

    override fun onStateChange(newState: Tunnel.State) {
        state = newState
    }
}
