package com.bellazo.app

import android.app.NotificationManager
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.work.WorkManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

/** Job 1, and the README's start: the first screen's texts are printed, its picture saved. */
class StartTest : AppTest() {
    @Test
    fun startShowsLoginWithChannelAndPeriodicWork() {
        launch()
        for (text in listOf("ВХОД", "РЕГИСТРАЦИЯ", "ВОЙТИ")) {
            compose.onNodeWithText(text).assertIsDisplayed()
            println("first screen shows: $text")
        }
        val nm = context.getSystemService(NotificationManager::class.java)!!
        assertNotNull(nm.getNotificationChannel("bellazo_events"))
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("bellazo_notif").get()
        assertEquals(1, work.size)
        File("target/start-screen.png").outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
