/*
 * Drives the login and registration screen through AppTest's helpers against the test backend,
 * checking the app's screens, the stored session and the backend's view of the user. A test can
 * call closeApp and freshProcess in the middle to start the app again from what AuthStore kept.
 */
package com.bellazo.app

import com.bellazo.app.data.AuthStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Register, log in and out, and the session restored at the next start. */
class AuthTest : AppTest() {
    /**
     * Fills the fields by their labels, adds a promo code only when one is given, then presses the
     * named button.
     */
    private fun submit(button: String, name: String, password: String, promo: String? = null) {
        type("логин", name)
        type("пароль", password)
        promo?.let { type("промокод (необязательно)", it) }
        click(button)
    }

    @Test
    fun registerWithAndWithoutPromoAndTakenName() {
        // Made without a session, so the app opens logged out; only its promo code is used.
        val inviter = newUser(session = false)
        launch()
        click("РЕГИСТРАЦИЯ")
        val name = newName()
        submit("СОЗДАТЬ АККАУНТ", name, "secret1", inviter.user.promoCode)
        waitForTabs()
        // Asks the backend who owns the saved token, which proves the app stored the new account's
        // session.
        assertEquals(name, asUser(AuthStore(context).getToken()!!) { com.bellazo.app.data.BellazoApi.me() }.username)
        click("Профиль")
        click("ВЫЙТИ")
        click("РЕГИСТРАЦИЯ")
        // The same name again must be refused with the taken-name message, and a fresh name then
        // succeeds.
        submit("СОЗДАТЬ АККАУНТ", name, "secret1")
        waitForText("логин уже занят")
        submit("СОЗДАТЬ АККАУНТ", newName(), "secret1")
        waitForTabs()
    }

    @Test
    fun loginRefusalsLogoutAndSessionRestore() {
        val user = newUser(session = false)
        launch()
        submit("ВОЙТИ", user.user.username, "wrong")
        waitForText("неверный логин или пароль")
        val backend = System.getProperty("bellazo.baseUrl")
        // Nothing listens on port 1, so this login must fail to connect; finally restores the
        // address for the later steps.
        System.setProperty("bellazo.baseUrl", "http://localhost:1")
        try {
            submit("ВОЙТИ", user.user.username, "secret1")
            waitForText("не удалось подключиться к серверу")
        } finally {
            System.setProperty("bellazo.baseUrl", backend)
        }
        submit("ВОЙТИ", user.user.username, "secret1")
        waitForTabs()

        // A new process: the session comes back from AuthStore and is refreshed from the backend.
        closeApp()
        // Together these act like a restart: the activity closes, the VPN stops and the in-memory
        // token is cleared, while AuthStore keeps its data.
        freshProcess()
        // The rename happens on the backend only, so seeing the new name proves the profile was
        // fetched, not read from the cache.
        asUser(AuthStore(context).getToken()!!) { com.bellazo.app.data.BellazoApi.changeUsername(user.user.username + "r") }
        launch()
        click("Профиль")
        waitForText(user.user.username + "r")

        click("ВЫЙТИ")
        waitForText("ВОЙТИ")
        // Logging out must also remove the stored token.
        assertNull(AuthStore(context).getToken())
    }

    @Test
    fun undecodableCachedUserClearsTheStore() {
        // The cached user is not valid JSON, so starting up must fall back to the login screen and
        // clear the store.
        AuthStore(context).save("token", "{not a user")
        launch()
        waitForText("ВОЙТИ")
        assertNull(AuthStore(context).getToken())
    }
}
