// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which no registry serves: a
// device-level tunnel can't run here, so this backend moves no packets and hears no peer. It keeps each tunnel's
// state, refuses without VPN permission, and tells the tunnel and the status callback.
package org.amnezia.awg.backend

import android.content.Context
import org.amnezia.awg.config.Config

class GoBackend(private val context: Context) {
    /** Each raised tunnel with the epoch second it came up, when its one handshake took place. */
    private val upSince = HashMap<Tunnel, Long>()
    private var statusCallback: ((Boolean) -> Unit)? = null

    /** Told true when a tunnel comes up and false when it goes down. */
    fun setStatusCallback(callback: (Boolean) -> Unit) {
        statusCallback = callback
    }

    @Synchronized
    fun setState(tunnel: Tunnel?, state: Tunnel.State, config: Config?): Tunnel.State {
        requireNotNull(tunnel) { "no tunnel" }
        val current = if (tunnel in upSince) Tunnel.State.UP else Tunnel.State.DOWN
        val wanted = if (state == Tunnel.State.TOGGLE) {
            if (current == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
        } else state
        if (wanted == Tunnel.State.UP) {
            if (config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
            if (android.net.VpnService.prepare(context) != null) {
                throw BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED)
            }
        }
        if (wanted == current) return current
        if (wanted == Tunnel.State.UP) upSince[tunnel] = System.currentTimeMillis() / 1000 else upSince.remove(tunnel)
        tunnel.onStateChange(wanted)
        statusCallback?.invoke(wanted == Tunnel.State.UP)
        return wanted
    }

    /** Epoch seconds of the last handshake: with no peer to answer, the one made when raised; -1 when down. */
    @Synchronized
    fun getLastHandshake(tunnel: Tunnel): Long = upSince[tunnel] ?: -1L

    /** The VPN service that the manifest binds for the tunnel. */
    class VpnService : android.net.VpnService()
}
