/*
 * Checks two rules of BellazoApi against the backend: registering a taken name fails with
 * ApiException carrying the server's detail text and status 409, and me() fails with 401 until a
 * login token is stored.
 */
package com.bellazo.app

import com.bellazo.app.data.BellazoApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** BellazoApi's rules: a refusal becomes ApiException with the server's detail; the token is sent. */
class BellazoApiTest : AppTest() {
    @Test
    fun refusalCarriesTheDetailAndTheTokenIsSentAfterLogin() = runBlocking {
        val name = newName()
        BellazoApi.register(name, "secret1", null)
        val refused = assertThrows(BellazoApi.ApiException::class.java) { runBlocking { BellazoApi.register(name, "secret1", "") } }
        assertEquals("логин уже занят", refused.message)
        assertEquals(409, refused.code)

        val anonymous = assertThrows(BellazoApi.ApiException::class.java) { runBlocking { BellazoApi.me() } }
        assertEquals(401, anonymous.code)
        // me() sends whatever BellazoApi.token holds, so storing the login token here turns the
        // earlier 401 into this user's own profile.
        BellazoApi.token = BellazoApi.login(name, "secret1").token
        assertEquals(name, BellazoApi.me().username)
    }
}
