/*
 * Toggles the VPN from a Quick Settings tile. While the tile is listening, it registers a state
 * listener on the shared VpnManager and removes it when listening stops, so the tile redraws only
 * while it is visible. A tap disconnects a connected or connecting tunnel and otherwise reconnects
 * with the last key. When neither a selected nor a last key config is set, a tap opens the main
 * activity instead.
 */
package com.bellazo.app

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.bellazo.app.data.VpnManager
import com.bellazo.app.data.VpnState

/**
 * Quick Settings Tile — быстрое переключение VPN из шторки уведомлений.
 *
 * Поведение:
 * - Tap когда VPN выкл → connect с последним ключом.
 * - Tap когда VPN подключён или подключается → disconnect.
 */
class QuickTileService : TileService() {

    /**
     * Intermediate states such as CONNECTING are ignored; the tile redraws only on CONNECTED or
     * DISCONNECTED.
     */
    private val listener: (VpnState) -> Unit = { s ->
        if (s == VpnState.CONNECTED || s == VpnState.DISCONNECTED) updateTile()
    }

    override fun onStartListening() {
        super.onStartListening()
        VpnManager.get()?.setStateListener(listener)
        updateTile()
    }

    override fun onStopListening() {
        super.onStopListening()
        VpnManager.get()?.removeStateListener(listener)
    }

    @Suppress("DEPRECATION")
    override fun onClick() {
        // Creates the manager when no instance exists yet, so a tap works even before the app has
        // started it.
        val mgr = VpnManager.get() ?: VpnManager.create(applicationContext)

        // Если нет keyConfig — открыть апу для выбора сервера.
        if (mgr.getSelectedKeyConfig().isNullOrBlank() && mgr.getLastKeyConfig().isNullOrBlank()) {
            val intent = android.content.Intent(this, MainActivity::class.java).apply {
                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivityAndCollapse(intent)
            return
        }

        if (mgr.state == VpnState.CONNECTED || mgr.state == VpnState.CONNECTING) {
            mgr.disconnect()
        } else {
            mgr.toggleLast()
        }
        updateTile()
    }

    private fun updateTile() {
        val tile = qsTile ?: return
        val mgr = VpnManager.get()
        // Only CONNECTED shows as active; CONNECTING or a missing manager both show as inactive.
        val active = mgr?.state == VpnState.CONNECTED
        tile.state = if (active) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = if (active) "BELLAZO · вкл" else "BELLAZO"
        tile.icon = android.graphics.drawable.Icon.createWithResource(this, R.drawable.ic_tile)
        tile.updateTile()
    }
}
