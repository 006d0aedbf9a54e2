package com.bellazo.app

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bellazo.app.data.AuthResponse
import com.bellazo.app.data.AuthStore
import com.bellazo.app.data.BellazoApi
import com.bellazo.app.data.UserDto
import com.bellazo.app.data.VpnManager
import com.bellazo.stub.BackendStub
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Runs the app as Android does (BellazoApp, then MainActivity) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    companion object {
        val backend: BackendStub = BackendStub().start()
        private var users = 0

        init {
            System.setProperty("bellazo.baseUrl", backend.url)
        }
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    val context: Context get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun freshProcess() {
        BellazoApi.token = null
    }

    @After
    fun closeApp() {
        scenario?.close()
        VpnManager.get()?.disconnect()
    }

    @After
    fun forgetVpnManager() {
        // The next test's process creates its own manager.
        VpnManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    fun newName(prefix: String = "user") = "$prefix${++users}x${System.nanoTime() % 100000}"

    /** A user registered on the backend; with [session] the app starts logged in as that user. */
    fun newUser(name: String = newName(), session: Boolean = true): AuthResponse = runBlocking {
        val res = BellazoApi.register(name, "secret1", null)
        if (session) {
            AuthStore(context).save(res.token, Json.encodeToString(UserDto.serializer(), res.user))
        }
        res
    }

    /** Test-only money: the stand-in's payment marks a top-up paid, and a reconcile credits it. */
    fun topUp(token: String, rubles: Long) = runBlocking {
        val before = BellazoApi.token
        BellazoApi.token = token
        backend.markPaid(BellazoApi.createPayment(rubles).paymentId)
        BellazoApi.reconcile()
        BellazoApi.token = before
    }

    /** Calls the backend as the user with [token]. */
    fun <T> asUser(token: String, call: suspend () -> T): T = runBlocking {
        val before = BellazoApi.token
        BellazoApi.token = token
        try { call() } finally { BellazoApi.token = before }
    }

    fun waitForText(text: String, timeoutMs: Long = 10_000) = compose.waitUntil(timeoutMs) { shows(text) }

    /** Whether [text] is on screen, after scrolling the lazy lists (which compose only what is in view) to it. */
    fun shows(text: String): Boolean {
        if (compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()) return true
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        for (i in lists.fetchSemanticsNodes().indices) {
            runCatching { lists[i].performScrollToNode(hasText(text, substring = true)) }
        }
        return compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(text: String) {
        waitForText(text)
        scrolledTo(text).performClick()
    }

    /** Sets the text of the field labelled [label], without focusing it (a focused cursor blinks forever). */
    fun type(label: String, text: String) {
        scrolledTo(label).performTextReplacement(text)
    }

    /** The node with [text], scrolled into view where it lies in a scrolling list. */
    fun scrolledTo(text: String): SemanticsNodeInteraction =
        compose.onNodeWithText(text).also { node -> runCatching { node.performScrollTo() } }

    /** The tabs show once logged in. */
    fun waitForTabs() = waitForText("Профиль")
}
