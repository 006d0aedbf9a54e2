/*
 * Runs as a background job that loads the saved token, fetches notifications, posts a system
 * notification for each id above the stored last id, then saves the highest id shown.
 */
package com.bellazo.app.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Фоновый воркер: забирает НОВЫЕ уведомления с /api/notifications
 * и показывает их как системные уведомления.
 */
class BellazoNotifWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val store = AuthStore(applicationContext)
        val token = store.getToken() ?: return Result.success() // не вошли — тихо выходим
        if (token.isBlank()) return Result.success()
        // Sets the shared API token, which later calls from the app also use.
        BellazoApi.token = token
        return try {
            val res = BellazoApi.notifications()
            val last = store.getLastNotifId()
            val fresh = res.notifications.filter { it.id > last }
            if (fresh.isNotEmpty()) {
                for (n in fresh) {
                    // The system id wraps every 1000, e.g. ids 1345 and 2345 share one slot.
                    NotifHelper.show(applicationContext, "BELLAZO", n.text, NotifHelper.NOTIF_ID_BASE + (n.id % 1000).toInt())
                }
                store.setLastNotifId(fresh.maxOf { it.id })
            }
            Result.success()
        } catch (_: Exception) {
            // Any failure, including ApiException, asks WorkManager to retry.
            Result.retry()
        }
    }
}
