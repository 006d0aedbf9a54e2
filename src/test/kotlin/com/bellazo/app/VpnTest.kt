/*
 * Covers the VPN tab and VpnManager. Tests select and connect, ask for VPN permission, and handle
 * an unreadable config. They check that a saved selection is kept on refresh and replaced when its
 * key is gone. The watchdog restarts a tunnel whose handshake is stale. Reflection reaches
 * VpnManager's private lastRestartAt field, its lazy backend and normalizeConfig, and GoBackend's
 * upSince map.
 */
package com.bellazo.app

import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import com.bellazo.app.data.BellazoApi
import com.bellazo.app.data.KeyDto
import com.bellazo.app.data.VpnManager
import com.bellazo.app.data.VpnState
import com.bellazo.app.ui.MainViewModel
import com.bellazo.app.ui.UiState
import com.bellazo.app.data.AuthStore
import org.junit.Before
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The VPN tab lists the keys, keeps the selection, connects and disconnects. */
class VpnTest : AppTest() {
    /** A user on plan "invisible" with the keys [names]. */
    private fun userWithKeys(vararg names: String): String {
        val token = newUser().token
        topUp(token, 300)
        asUser(token) {
            BellazoApi.buyPlan("invisible")
            names.forEach { BellazoApi.createKey(it) }
        }
        return token
    }

    /**
     * Waits for a node whose merged text holds both the key name and "выбран", so a mark on
     * another key does not count.
     */
    private fun waitSelected(name: String) = compose.waitUntil(10_000) {
        shows("выбран") && compose.onAllNodes(hasText(name) and hasText("выбран")).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Runs before each test, so VPN permission counts as granted unless a test sets a request
     * intent.
     */
    @Before
    fun grantVpn() = ShadowVpnService.setPrepareResult(null)

    @Test
    fun selectConnectDisconnect() {
        userWithKeys("Alpha", "Beta")
        launch()
        waitForText("Alpha")
        click("Beta")
        waitSelected("Beta")
        // The selection is stored in VpnManager, not only on screen.
        assertEquals("Beta", VpnManager.get()!!.getSelectedKeyName())
        click("ПОДКЛЮЧИТЬ")
        waitForText("защищено")
        assertEquals("Beta", VpnManager.get()!!.activeKeyName)
        click("ОТКЛЮЧИТЬ")
        waitForText("без сети")

        // A config the tunnel can't read: ERROR with the manager's reason on screen.
        VpnManager.get()!!.connect("Broken", "[Interface]\nPrivateKey = nope")
        waitForText("ошибка")
        waitForText(VpnManager.get()!!.lastError)
    }

    @Test
    fun connectAsksForVpnPermissionFirst() {
        userWithKeys("Alpha")
        val request = Intent("android.net.vpn.PREPARE")
        // A non-null prepare result makes the connect launch the permission request instead of
        // connecting.
        ShadowVpnService.setPrepareResult(request)
        val scenario: ActivityScenario<MainActivity> = launch()
        waitForText("Alpha")
        click("ПОДКЛЮЧИТЬ")
        compose.waitForIdle()
        ShadowVpnService.setPrepareResult(null)
        // Permission is granted before the OK result is delivered, so the connect that follows the
        // result succeeds.
        scenario.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_OK, null) }
        waitForText("защищено")
        assertEquals(VpnState.CONNECTED, VpnManager.get()!!.state)
    }

    @Test
    fun watchdogRestartsATunnelWhoseHandshakeIsStale() {
        val key = asUser(newUser().token) { BellazoApi.claimTrial(); BellazoApi.keys() }.keys.first()
        val manager = VpnManager.create(context)
        manager.connect(key.name, key.config)
        compose.waitUntil(10_000) { manager.state == VpnState.CONNECTED }
        val lastRestartAt = VpnManager::class.java.getDeclaredField("lastRestartAt").apply { isAccessible = true }
        // The stand-in's handshake is the one made when the tunnel came up: make it 300 s old.
        val backend = (VpnManager::class.java.getDeclaredField("backend\$delegate").apply { isAccessible = true }
            .get(manager) as Lazy<*>).value!!
        @Suppress("UNCHECKED_CAST")
        val upSince = backend.javaClass.getDeclaredField("upSince").apply { isAccessible = true }.get(backend) as MutableMap<Any, Long>
        // GoBackend's methods are @Synchronized on the instance, so locking it keeps this rewrite
        // from racing a handshake read. 300 s in the past counts as stale.
        fun makeHandshakeStale() = synchronized(backend) { upSince.replaceAll { _, _ -> System.currentTimeMillis() / 1000 - 300 } }
        makeHandshakeStale()
        /** Waits for the next 15 s check. */
        fun afterACheck(done: () -> Boolean) {
            // A 25 s limit leaves room for one 15 s check, polled every 200 ms.
            val checkedBy = System.nanoTime() + 25_000_000_000
            while (!done() && System.nanoTime() < checkedBy) Thread.sleep(200)
        }
        // A nonzero lastRestartAt shows that the watchdog restarted the tunnel.
        afterACheck { lastRestartAt.getLong(manager) != 0L }
        assertNotEquals(0L, lastRestartAt.getLong(manager))
        compose.waitUntil(10_000) { manager.state == VpnState.CONNECTED }

        // A restart that fails leaves ERROR with the reason; a later check raises the tunnel again.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        makeHandshakeStale()
        // lastRestartAt is reset to 0 before each stage, so the next wait starts with no restart
        // recorded.
        lastRestartAt.setLong(manager, 0L)
        afterACheck { manager.state == VpnState.ERROR }
        assertEquals("восстановление не удалось: ждём следующей попытки", manager.lastError)
        ShadowVpnService.setPrepareResult(null)
        // With permission granted again and the reset repeated, a later check must bring the
        // tunnel back to CONNECTED.
        lastRestartAt.setLong(manager, 0L)
        afterACheck { manager.state == VpnState.CONNECTED }
        assertEquals(VpnState.CONNECTED, manager.state)
    }

    @Test
    fun noKeysShowsTheEmptyCard() {
        newUser()
        launch()
        waitForText("ключей пока нет")
    }

    @Test
    fun refreshKeepsAPresentSelectionAndReplacesAGoneOne() {
        userWithKeys("Alpha", "Beta")
        launch()
        click("Beta")
        click("обновить")
        compose.waitForIdle()
        waitSelected("Beta")
        assertEquals("Beta", VpnManager.get()!!.getSelectedKeyName())

        // The saved name "Gone" matches no key, so after the relaunch the selection falls back to
        // the first key, Alpha.
        VpnManager.get()!!.saveSelectedKey("Gone", "")
        closeApp()
        launch()
        waitSelected("Alpha")
        assertEquals("Alpha", VpnManager.get()!!.getSelectedKeyName())
    }

    @Test
    fun selectedKeyFallsBackToTheFirstKey() {
        val vm = MainViewModel(AuthStore(context))
        val first = KeyDto(id = "1", name = "Alpha")
        // The state is set directly on the view model, with no screen or server.
        vm._state.value = UiState(keys = listOf(first, KeyDto(id = "2", name = "Beta")), selectedKeyName = "Gone")
        assertEquals(first, vm.selectedKey())
    }

    @Test
    fun normalizeConfigForcesKeepaliveAndAddsRekeyOnlyWhenAbsent() {
        VpnManager.create(context)
        val normalize = VpnManager::class.java.getDeclaredMethod("normalizeConfig", String::class.java)
            .apply { isAccessible = true }
        fun n(text: String) = normalize.invoke(VpnManager.get(), text) as String
        // Keys are added after "[Interface]": RekeyAfterTime 600 and RekeyTimeout 2.
        // PersistentKeepalive 15 and a blank line go after the first "[Peer]" only, and the second
        // peer stays as given.
        assertEquals(
            "[Interface]\nRekeyAfterTime = 600\nRekeyTimeout = 2\nPrivateKey = x\n[Peer]\nPersistentKeepalive = 15\n\nPublicKey = y\n[Peer]\nPublicKey = z",
            n("[Interface]\nPrivateKey = x\n[Peer]\nPublicKey = y\n[Peer]\nPublicKey = z"),
        )
        // When RekeyTimeout is already present, its 5 stays and no rekey line is added, while the
        // existing keepalive of 25 is forced to 15.
        assertEquals(
            "[Interface]\nRekeyTimeout = 5\n[Peer]\nPersistentKeepalive = 15",
            n("[Interface]\nRekeyTimeout = 5\n[Peer]\nPersistentKeepalive = 25"),
        )
    }
}
