/*
 * Drives QuickTileService directly through Robolectric. With no saved key, a click starts
 * MainActivity. Once a trial key is saved as selected in VpnManager, each click toggles the
 * tunnel, and the tile's label and state follow VpnManager.
 */
package com.bellazo.app

import android.service.quicksettings.Tile
import com.bellazo.app.data.BellazoApi
import com.bellazo.app.data.VpnManager
import com.bellazo.app.data.VpnState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The quick-settings tile opens the app, or toggles the saved key. */
class TileTest : AppTest() {
    @Test
    fun tileOpensTheAppThenConnectsAndDisconnectsTheSavedKey() {
        // A null prepare result means VPN permission is granted, so the toggle can raise the
        // tunnel.
        ShadowVpnService.setPrepareResult(null)
        val tile = Robolectric.setupService(QuickTileService::class.java)
        tile.onStartListening()
        assertEquals("BELLAZO", tile.qsTile.label)
        tile.onClick()
        // No key is saved yet, so the click opens MainActivity instead of connecting.
        assertEquals(MainActivity::class.java.name, shadowOf(BellazoApp.instance).nextStartedActivity.component!!.className)

        val key = asUser(newUser().token) { BellazoApi.claimTrial(); BellazoApi.keys() }.keys.first()
        val manager = VpnManager.get()!!
        // The tile toggles the key saved here, not one picked on screen.
        manager.saveSelectedKey(key.name, key.config)
        tile.onClick()
        // The label changes only once the tunnel is up, so the wait covers the asynchronous
        // connect.
        compose.waitUntil(10_000) { tile.qsTile.label == "BELLAZO · вкл" }
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertEquals(key.name, manager.activeKeyName)

        tile.onClick()
        compose.waitUntil(10_000) { manager.state == VpnState.DISCONNECTED && tile.qsTile.label == "BELLAZO" }
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }
}
