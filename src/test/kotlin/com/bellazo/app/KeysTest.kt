/*
 * Exercises the keys tab against the backend: buying plans after a top-up, creating named and
 * default keys, deleting a connected key, and claiming the trial. The last test aims MainViewModel
 * at a local HttpServer that always refuses the trial claim. It counts the calls to prove exactly
 * one retry happened. It restores the bellazo.baseUrl property afterwards.
 */
package com.bellazo.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.bellazo.app.data.AuthStore
import com.bellazo.app.data.BellazoApi
import com.bellazo.app.data.VpnManager
import com.bellazo.app.data.VpnState
import com.bellazo.app.ui.MainViewModel
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import android.os.Looper

/** The keys tab creates, deletes, claims the trial and buys plans. */
class KeysTest : AppTest() {
    private fun openKeys() {
        launch()
        click("Ключи")
    }

    /**
     * The plan index selects among the buy buttons in screen order. A failed scroll is ignored, so
     * a button that cannot be scrolled to is still clicked.
     */
    private fun buy(plan: Int) {
        waitForText("КУПИТЬ")
        compose.onAllNodesWithText("КУПИТЬ")[plan].also { runCatching { it.performScrollTo() } }.performClick()
    }

    @Test
    fun buyPlanCreateAndDeleteKeys() {
        val token = newUser().token
        // Without the 300 ₽ top-up the plan purchase would be refused for a short balance.
        topUp(token, 300)
        openKeys()
        buy(1)
        waitForText("ПРОДЛИТЬ")
        // Plan index 1 is the one the server records as tariff "invisible", and its button becomes
        // the renew button.
        assertEquals("invisible", asUser(token) { BellazoApi.me() }.tariff)

        click("НОВЫЙ КЛЮЧ")
        type("название ключа (необязательно)", "Work")
        click("создать")
        waitForText("Work")
        click("НОВЫЙ КЛЮЧ")
        // A key created with an empty name gets the default name "BELLAZO key".
        click("создать")
        waitForText("BELLAZO key")

        // Deleting the connected key disconnects it.
        ShadowVpnService.setPrepareResult(null)
        val work = asUser(token) { BellazoApi.keys() }.keys.first { it.name == "Work" }
        VpnManager.get()!!.connect(work.name, work.config)
        compose.waitUntil(10_000) { VpnManager.get()!!.state == VpnState.CONNECTED }
        waitForText("Work")
        // The delete buttons stay disabled while a load runs, so the click waits for an enabled
        // one.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("удалить") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("удалить")[0].performClick()
        waitForText("Его нельзя будет восстановить")
        compose.onNode(hasText("удалить") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Work").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("BELLAZO key"), asUser(token) { BellazoApi.keys() }.keys.map { it.name })
        // Idling the main looper runs posted callbacks, so the disconnect caused by the delete can
        // reach DISCONNECTED.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); VpnManager.get()!!.state == VpnState.DISCONNECTED }
    }

    @Test
    fun trialAndShortBalanceRefusal() {
        newUser()
        openKeys()
        click("ПОЛУЧИТЬ")
        waitForText("BELLAZO trial")
        // No top-up was made, so plan 0 at 149 ₽ is refused and the server's amount shows in the
        // error.
        buy(0)
        waitForText("недостаточно средств: нужно 149 ₽")
    }

    @Test
    fun claimTrialRetriesOnceThenShowsTheRefusal() {
        val calls = AtomicInteger()
        // Port 0 makes the system pick a free loopback port; the handler counts each call and
        // always answers 409 with a detail body.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/trial/claim") { ex ->
            calls.incrementAndGet()
            val body = """{"detail":"пробный период уже использован"}""".toByteArray()
            ex.sendResponseHeaders(409, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        val backend = System.getProperty("bellazo.baseUrl")
        // The app reads the base URL from this property, so claims from the view model go to the
        // local server.
        System.setProperty("bellazo.baseUrl", "http://localhost:${server.address.port}")
        try {
            val vm = MainViewModel(AuthStore(context))
            vm.claimTrial()
            // Each poll idles the main looper so the view model's work can finish and set the
            // error.
            compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); vm.state.value.error != null }
            assertEquals("пробный период уже использован", vm.state.value.error)
            // Two calls: the first refusal triggers exactly one retry before the detail becomes
            // the error.
            assertEquals(2, calls.get())
        } finally {
            // Restored in finally, so a failed assertion cannot leave later tests pointed at the
            // stopped server.
            System.setProperty("bellazo.baseUrl", backend)
            server.stop(0)
        }
    }
}
