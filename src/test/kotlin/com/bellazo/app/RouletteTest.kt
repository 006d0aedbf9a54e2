/*
 * Tests the prize roulette through the keys tab. Real spins must charge and pay on the server. The
 * shown chance must follow the typed win amount, and low amounts and short balances must be
 * refused with their texts. runRouletteSpin is also called directly with a fixed spin answer, to
 * check where the wheel stops on repeated spins.
 */
package com.bellazo.app

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import com.bellazo.app.data.BellazoApi
import com.bellazo.app.data.SpinResponse
import com.bellazo.app.ui.runRouletteSpin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The prize roulette spins on the backend and shows the result once the wheel stops. */
class RouletteTest : AppTest() {
    private fun openRoulette(rubles: Long): String {
        val token = newUser().token
        if (rubles > 0) topUp(token, rubles)
        launch()
        click("Ключи")
        click("РУЛЕТКА ПРИЗОВ")
        waitForText("шанс выигрыша")
        return token
    }

    private fun balance(token: String) = asUser(token) { BellazoApi.balance() }.balance

    /** Spins and waits for the wheel to stop; true on a win. */
    private fun spin(win: String): Boolean {
        click("КРУТИТЬ")
        // Waits up to 20 s for the spinning label to clear and either the win text or the miss
        // text to show.
        compose.waitUntil(20_000) { !shows("крутим…") && (shows(win) || shows("мимо — попробуй ещё")) }
        return shows(win)
    }

    @Test
    fun cashAndUnlimitSpinsReachTheBackend() {
        val token = openRoulette(200)
        waitForText("шанс выигрыша: 50.0%")
        val cashWin = spin("✦ +60 ₽")
        // 200 ₽ is 20_000 in hundredths; a spin costs 30 ₽ (3_000), and a win at the default
        // amount pays 60 ₽ (6_000).
        assertEquals(20_000L - 3_000 + if (cashWin) 6_000 else 0, balance(token))

        click("∞ UNLIMIT · 1%")
        waitForText("шанс выигрыша: 1.0%")
        val before = balance(token)
        val unlimitWin = spin("БЕЗЛИМИТ")
        // An unlimit spin costs the same 3_000 but pays no cash; a win only changes the tariff.
        assertEquals(before - 3_000, balance(token))
        if (unlimitWin) assertEquals("unlimit", asUser(token) { BellazoApi.me() }.tariff)
    }

    @Test
    fun chanceAndMinimumWinWithoutARequest() {
        val token = openRoulette(100)
        // The chance follows the typed amount: 30 gives 70.0%, 10000 gives 0.5%, and 10, below the
        // minimum, gives 0.0%.
        type("сумма выигрыша, ₽", "30")
        waitForText("шанс выигрыша: 70.0%")
        type("сумма выигрыша, ₽", "10000")
        waitForText("шанс выигрыша: 0.5%")
        type("сумма выигрыша, ₽", "10")
        waitForText("шанс выигрыша: 0.0%")
        // With 10 ₽ typed, the spin is refused before any request, so the 100 ₽ balance (10_000)
        // stays unchanged.
        click("КРУТИТЬ")
        waitForText("минимальный выигрыш 30 ₽")
        assertEquals(10_000L, balance(token))
    }

    @Test
    fun shortBalanceShowsTheRefusal() {
        // A user with no top-up is refused for the 30 ₽ spin price.
        openRoulette(0)
        click("КРУТИТЬ")
        waitForText("недостаточно средств: прокрут стоит 30 ₽")
    }

    @Test
    fun eachSpinStopsAtItsOwnPrizeAngle() {
        // A snapshot of its own, never applied: these writes stay out of the global snapshot
        // that later tests' Compose waits on.
        val snapshot = Snapshot.takeMutableSnapshot()
        snapshot.enter {
            val rotation = mutableFloatStateOf(0f)
            repeat(2) {
                runBlocking {
                    // The lambda answers each spin with angle 90 and no backend, so only the
                    // rotation arithmetic is exercised.
                    runRouletteSpin({ _, _ -> SpinResponse(angle = 90.0) }, 60, mutableStateOf("cash"), mutableStateOf(true),
                        mutableStateOf(""), mutableStateOf(null), rotation, mutableIntStateOf(0))
                }
                // Both spins must end at 90 modulo 360: a second spin from 90 must add whole
                // turns, landing on, say, 810, not 180.
                assertEquals(90f, rotation.floatValue % 360f)
            }
        }
        snapshot.dispose()
    }
}
