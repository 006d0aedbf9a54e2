package com.bellazo.app

import android.app.Application
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.bellazo.app.data.NotifHelper
import com.bellazo.app.data.BellazoNotifWorker
import com.bellazo.app.data.VpnManager
import java.util.concurrent.TimeUnit

/**
 * Держит глобальные singleton'ы, заинициализированные при старте процесса.
 */
class BellazoApp : Application(), Configuration.Provider {

    /** Lets WorkManager initialise on demand where no startup provider has done it. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * Lazy, so the manager is created only on first access, which onCreate forces.
     */
    val vpnManager: VpnManager by lazy { VpnManager.create(this) }

    override fun onCreate() {
        super.onCreate()
        // Set before anything else so later code can rely on instance being initialised.
        instance = this
        // Инициализируем VpnManager, чтобы State/Listener работал сразу.
        vpnManager

        NotifHelper.ensureChannel(this)
        // Периодическая проверка уведомлений (каждые 15 минут — минимум WorkManager).
        PeriodicWorkRequest.Builder(BellazoNotifWorker::class.java, 15, TimeUnit.MINUTES).build()
            .let {
                // Unique name with UPDATE keeps one periodic job across restarts instead of
                // enqueueing duplicates.
                WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                    "bellazo_notif",
                    ExistingPeriodicWorkPolicy.UPDATE,
                    it,
                )
            }
    }

    companion object {
        /**
         * Accessing instance before onCreate throws UninitializedPropertyAccessException.
         */
        lateinit var instance: BellazoApp
            private set
    }
}
