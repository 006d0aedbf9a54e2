/*
 * Checks that each new server notification is posted once. Both the app's poll and
 * BellazoNotifWorker are covered. A second user creates two notifications for alice with a friend
 * request and a transfer. After cancelAll, a later poll or worker run must post nothing, because
 * AuthStore keeps the highest id already shown. The worker must also succeed with no session and
 * ask for a retry when the server cannot be reached.
 */
package com.bellazo.app

import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.bellazo.app.data.AuthResponse
import com.bellazo.app.data.AuthStore
import com.bellazo.app.data.BellazoApi
import com.bellazo.app.data.BellazoNotifWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** New notifications are posted once each, by the app's poll and by the worker. */
class NotificationsTest : AppTest() {
    private val nm get() = shadowOf(context.getSystemService(NotificationManager::class.java)!!)

    /** Bob asks [alice] to be friends and sends her 5 ₽: two notifications for her. */
    private fun notifyAlice(alice: AuthResponse): List<Long> {
        val bob = newUser(session = false)
        // The 10 ₽ top-up covers the 5 ₽ transfer that produces the second notification.
        topUp(bob.token, 10)
        asUser(bob.token) {
            BellazoApi.friendRequest(alice.user.username)
            BellazoApi.transfer(alice.user.username, 5)
        }
        return asUser(alice.token) { BellazoApi.notifications() }.notifications.map { it.id }
    }

    private fun assertPosted(ids: List<Long>) {
        assertEquals(ids.size, nm.allNotifications.size)
        // The posted id is 4000 plus the server id modulo 1000: id 1234 is posted as 4234.
        ids.forEach { assertNotNull(nm.getNotification(4000 + (it % 1000).toInt())) }
        // The stored last id must equal the highest posted one, so older ids are skipped on the
        // next pass.
        assertEquals(ids.max(), AuthStore(context).getLastNotifId())
    }

    /**
     * Builds the worker for the test context and runs doWork in place, returning its Result
     * directly.
     */
    private fun work() = runBlocking { TestListenableWorkerBuilder<BellazoNotifWorker>(context).build().doWork() }

    @Test
    fun appPollPostsEachNotificationOnce() {
        val alice = newUser()
        launch()
        waitForTabs()
        val ids = notifyAlice(alice)
        // 8.5 s of clock lets the app's poll fetch the new notifications at least once.
        compose.mainClock.advanceTimeBy(8_500)
        compose.waitUntil(10_000) { nm.allNotifications.size == ids.size }
        assertPosted(ids)
        context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // After cancelAll, another poll period passes; a zero count means ids already at or below
        // the stored last id are not posted again.
        compose.mainClock.advanceTimeBy(8_500)
        compose.waitForIdle()
        Thread.sleep(500)
        compose.waitForIdle()
        assertEquals(0, nm.allNotifications.size)
    }

    @Test
    fun workerPostsNewOnesSkipsWhenLoggedOutAndRetriesWhenDown() {
        // No user is logged in yet, so the worker returns success without posting.
        assertEquals(ListenableWorker.Result.success(), work())

        val alice = newUser()
        val backend = System.getProperty("bellazo.baseUrl")
        // Nothing listens on localhost port 1, so the fetch fails and the worker asks for a retry.
        System.setProperty("bellazo.baseUrl", "http://localhost:1")
        try {
            assertEquals(ListenableWorker.Result.retry(), work())
        } finally {
            System.setProperty("bellazo.baseUrl", backend)
        }
        assertEquals(0, nm.allNotifications.size)

        val ids = notifyAlice(alice)
        assertEquals(ListenableWorker.Result.success(), work())
        assertPosted(ids)
        context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // A second run after cancelAll must post nothing, since the stored last id already covers
        // both notifications.
        assertEquals(ListenableWorker.Result.success(), work())
        assertEquals(0, nm.allNotifications.size)
    }
}
