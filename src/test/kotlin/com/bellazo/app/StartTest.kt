/*
 * Launches the app and checks the first screen's login and registration texts. It checks that the
 * "bellazo_events" notification channel exists and that one unique "bellazo_notif" work item is
 * registered. Each text found is printed, and the drawn window is saved as
 * target/start-screen.png.
 */
package com.bellazo.app

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.work.WorkManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

/** The README's start: the first screen's texts are printed, its picture saved. */
class StartTest : AppTest() {
    @Test
    fun startShowsLoginWithChannelAndPeriodicWork() {
        val scenario = launch()
        for (text in listOf("ВХОД", "РЕГИСТРАЦИЯ", "ВОЙТИ")) {
            // scrolledTo brings the node into view first, so the display check holds for texts
            // below the fold.
            scrolledTo(text).assertIsDisplayed()
            println("first screen shows: $text")
        }
        val nm = context.getSystemService(NotificationManager::class.java)!!
        assertNotNull(nm.getNotificationChannel("bellazo_events"))
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("bellazo_notif").get()
        // The unique work name must hold exactly one item, so launching does not enqueue
        // duplicates.
        assertEquals(1, work.size)
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The decor view is drawn into an ARGB bitmap of its own size and written as a
            // lossless PNG, relative to the working directory.
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            File("target/start-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
