/*
 * Registers one high-importance notification channel and posts notifications to it, with both
 * methods sharing CHANNEL_ID. On Android 8 and later, ensureChannel must run before show, because
 * notifications posted to a channel that does not exist are not displayed.
 */
package com.bellazo.app.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.bellazo.app.R

/**
 * Creates the app's notification channel and posts notifications to it.
 */
object NotifHelper {
    const val CHANNEL_ID = "bellazo_events"
    /**
     * Default id for show; posting again with the same id replaces the visible notification
     * instead of adding another.
     */
    const val NOTIF_ID_BASE = 4000

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "События BELLAZO",
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.description = "Переводы, сообщения, заявки в друзья, напоминания о подписке"
        // Can be called repeatedly, since recreating an existing channel id keeps the importance
        // the user chose.
        nm.createNotificationChannel(channel)
    }

    fun show(context: Context, title: String, body: String, id: Int = NOTIF_ID_BASE) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        @Suppress("DEPRECATION")
        val n: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_tile)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        try {
            nm.notify(id, n)
        } catch (e: SecurityException) {
            // Notification permission not granted; the notification is skipped.
        }
    }
}
