package com.bellazo.app

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.bellazo.app.data.BellazoApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The profile tab, its avatar and login rules, the top-up, the payment check and history. */
class ProfileTest : AppTest() {
    /**
     * Searches the view tree depth first and returns the first WebView found, or null.
     */
    private fun webView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /**
     * Calls the page's own WebViewClient with a main-frame GET; true means the app takes the URL
     * instead of the page loading it.
     */
    private fun returnTo(webView: WebView, url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(
        webView,
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        },
    )

    @Test
    fun profileAvatarLoginTopUpCheckAndHistory() {
        val user = newUser()
        topUp(user.token, 100)
        val scenario = launch()
        click("Профиль")
        waitForText(user.user.username)
        waitForText("100 ₽")

        // hasText matches substrings, so this clicks the first node whose text contains a space;
        // the server then reports avatar "fire".
        compose.onAllNodes(hasText(" "))[0].performClick()
        waitForText("используется")
        assertEquals("fire", asUser(user.token) { BellazoApi.me() }.avatar)
        // A locked icon is refused with the plan it needs, and the server still reports the
        // earlier avatar.
        compose.onAllNodes(hasText("закрыта"))[0].performClick()
        waitForText("эта иконка доступна по тарифу Bustgud")
        assertEquals("fire", asUser(user.token) { BellazoApi.me() }.avatar)

        // Two letters are rejected on the screen before any request, with the three-character
        // minimum.
        type("сменить логин", "ab")
        click("СМЕНИТЬ ЛОГИН")
        waitForText("минимум 3 символа")
        // A name the server refuses is not reported as changed.
        type("сменить логин", newUser(session = false).user.username)
        click("СМЕНИТЬ ЛОГИН")
        compose.waitForIdle()
        assertFalse(shows("логин изменён"))
        val renamed = newName("nm")
        type("сменить логин", renamed)
        click("СМЕНИТЬ ЛОГИН")
        waitForText("логин изменён")
        // Polled, since the rename reaches the server after the success text can appear.
        compose.waitUntil(10_000) { asUser(user.token) { BellazoApi.me() }.username == renamed }

        // Top-up: the payment page, left by "закрыть", then by a return through a non-http scheme.
        click("ОПЛАТИТЬ")
        click("закрыть")
        waitForText("ПОПОЛНЕНИЕ")
        click("ОПЛАТИТЬ")
        waitForText("ОПЛАТА")
        var paymentId = ""
        scenario.onActivity { activity ->
            val page = webView(activity.window.decorView)!!
            // The invoice id is whatever follows "/pay/" in the URL the page last loaded.
            paymentId = shadowOf(page).lastLoadedUrl.substringAfter(backend.url + "/pay/")
            assertFalse(returnTo(page, backend.url + "/pay/other"))
            assertTrue(returnTo(page, "bellazo://paid"))
        }
        waitForText("ПОПОЛНЕНИЕ")

        // The stand-in's payment never pays; test code marks the newest invoice paid.
        backend.markPaid(paymentId)
        click("ПРОВЕРИТЬ ОПЛАТУ")
        // The balance goes from 100 ₽ to 200 ₽ once the marked invoice is checked.
        waitForText("200 ₽")

        click("ИСТОРИЯ")
        waitForText("история операций")
        waitForText("пополнение")
        click("←")
        waitForText("ПОПОЛНЕНИЕ")
    }
}
