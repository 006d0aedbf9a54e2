/*
 * Keeps one process-wide manager that brings an AmneziaWG tunnel up and down through GoBackend and
 * publishes a VpnState to listeners. Connect, disconnect and watchdog restarts all do their
 * backend work on one single-thread executor, so that work runs in the order it was queued. State
 * changes pass through the synchronized setStateInternal, which drops repeats. Key names and
 * configs live in private shared preferences: a successful connect stores its key as both last and
 * selected, and toggleLast reads them back. After a connect succeeds, a watchdog checks the
 * handshake every 15 s and restarts a stale or failed tunnel, at most once per 90 s.
 */
package com.bellazo.app.data

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import java.io.ByteArrayInputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import org.amnezia.awg.backend.BackendException
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

/** Минимальный интервал между рестартами туннеля */
internal const val RESTART_MIN_INTERVAL_MS = 90_000L

/** Handshake старше 210 с при живой сессии — признак мёртвой связи */
internal const val STALE_HANDSHAKE_SEC = 210L

/**
 * Свой стейт храним сами, backend переключаем через setState,
 * а statusCallback переводит в CONNECTED.
 */
class VpnManager private constructor(private val context: Context) {

    /**
     * create builds the single instance once, under a lock and with the application context; get
     * returns null until create has run.
     */
    companion object {
        @Volatile private var instance: VpnManager? = null
        fun create(context: Context): VpnManager =
            instance ?: synchronized(this) {
                instance ?: VpnManager(context.applicationContext).also { instance = it }
            }
        fun get(): VpnManager? = instance
    }

    /**
     * The file holds two key pairs: the last pair is written only after a successful connect,
     * while the selected pair is also written by saveSelectedKey.
     */
    private val prefs = context.getSharedPreferences("bellazo_vpn", Context.MODE_PRIVATE)

    /** Сохранённое название последнего ключа */
    fun getLastKeyName(): String = prefs.getString("last_key_name", "") ?: ""
    /** Сохранённый конфиг последнего ключа */
    fun getLastKeyConfig(): String? = prefs.getString("last_key_config", null)
    /** Сохранённое имя выбранной в списке локации (для toggleLast) */
    fun getSelectedKeyName(): String = prefs.getString("selected_key_name", "") ?: ""
    /** Сохранённый конфиг выбранной локации */
    fun getSelectedKeyConfig(): String? = prefs.getString("selected_key_config", null)
    /** Сохранить выбор локации */
    fun saveSelectedKey(name: String, config: String) {
        prefs.edit()
            .putString("selected_key_name", name)
            .putString("selected_key_config", config)
            .apply()
    }

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Built on first use. The status callback only moves the state to CONNECTED; a report that the
     * tunnel is down changes nothing.
     */
    private val backend: GoBackend by lazy {
        GoBackend(context).also { b ->
            b.setStatusCallback { up -> if (up) setStateInternal(VpnState.CONNECTED) }
        }
    }
    /**
     * Created on the first connect and reused by restarts; disconnect clears it, so the next
     * connect creates a new one.
     */
    private var tunnel: Tunnel? = null

    private val watchdogExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private var watchdogJob: ScheduledFuture<*>? = null
    /**
     * Raw, un-normalized text; reconnectInternal normalizes it again before parsing.
     */
    var activeKeyConfig: String? = null
        private set
    /**
     * Starts at 0, so the first restart is never held back by the minimum interval.
     */
    @Volatile private var lastRestartAt = 0L

    @Volatile var state: VpnState = VpnState.DISCONNECTED
        private set
    private val listeners = CopyOnWriteArrayList<(VpnState) -> Unit>()

    var activeKeyName: String = ""
        private set
    var lastError: String = ""
        private set

    fun isServicePrepared(): Boolean = VpnService.prepare(context) == null
    fun requestVpnPermission(): Intent? = VpnService.prepare(context)

    fun setStateListener(l: (VpnState) -> Unit) { listeners.add(l) }
    fun removeStateListener(l: (VpnState) -> Unit) { listeners.remove(l) }

    /**
     * Repeated states are dropped, so CONNECTED set by both the status callback and connect
     * reaches listeners only once.
     */
    @Synchronized private fun setStateInternal(s: VpnState) {
        if (state == s) return
        state = s
        listeners.forEach { it(s) }
    }

    /**
     * Returns false only when VPN permission is missing. True means the work was queued, and the
     * outcome arrives later through state. A call made while already CONNECTING queues nothing.
     */
    fun connect(keyName: String, configText: String): Boolean {
        if (state == VpnState.CONNECTING) return true
        if (!isServicePrepared()) return false

        executor.execute {
            try {
                // Parse failures are wrapped in VpnManagerError, so the catch below sets ERROR
                // without tearing anything down. The state never passes through CONNECTING in this
                // case.
                val cfg = try {
                    val normalized = normalizeConfig(configText)
                    Config.parse(ByteArrayInputStream(normalized.toByteArray(Charsets.UTF_8)))
                } catch (e: Exception) {
                    throw VpnManagerError("не удалось разобрать конфигурацию: ${e.message}")
                }

                val t = tunnel ?: TunnelImpl("bellazo").also { tunnel = it }
                setStateInternal(VpnState.CONNECTING)
                activeKeyName = keyName
                activeKeyConfig = configText
                // If the status callback has already set CONNECTED, the next line has no effect.
                backend.setState(t, Tunnel.State.UP, cfg)
                setStateInternal(VpnState.CONNECTED)
                prefs.edit()
                    .putString("last_key_name", keyName)
                    .putString("last_key_config", configText)
                    // подключённая локация становится выбранной
                    .putString("selected_key_name", keyName)
                    .putString("selected_key_config", configText)
                    .apply()
                // The watchdog runs only after a successful connect.
                startWatchdog()
            } catch (e: VpnManagerError) {
                // конфиг не разобрался
                lastError = e.message ?: "ошибка"; setStateInternal(VpnState.ERROR)
            } catch (e: BackendException) {
                // A missing permission ends in DISCONNECTED, not ERROR, and leaves lastError
                // unchanged.
                if (e.reason == BackendException.Reason.VPN_NOT_AUTHORIZED) {
                    // разрешение на VPN не выдано
                    disconnectInternal()
                } else {
                    lastError = e.message ?: "ошибка подключения"; setStateInternal(VpnState.ERROR)
                }
            } catch (e: Exception) {
                // Listeners see ERROR first and then DISCONNECTED once the queued teardown runs;
                // lastError keeps this message.
                lastError = e.message ?: "ошибка подключения"; setStateInternal(VpnState.ERROR)
                disconnectInternal()
            }
        }
        return true
    }

    fun disconnect() { disconnectInternal() }

    /** Отключает, если подключено, иначе подключает выбранный (или последний) ключ */
    fun toggleLast() {
        // A press during CONNECTING is ignored; ERROR and DISCONNECTED both lead to a connect.
        if (state == VpnState.CONNECTED) {
            disconnect()
        } else if (state != VpnState.CONNECTING) {
            // The name and the config fall back separately: an unset selected name is read as "",
            // and an unset selected config as null.
            val cfg = getSelectedKeyConfig() ?: getLastKeyConfig()
            val name = getSelectedKeyName().ifBlank { getLastKeyName() }
            if (!cfg.isNullOrBlank() && name.isNotBlank() && isServicePrepared()) {
                connect(name, cfg)
            }
        }
    }

    /**
     * The watchdog stops at once on the caller's thread. The teardown waits behind any queued
     * connect or restart, and errors from DOWN are ignored, so the state still reaches
     * DISCONNECTED.
     */
    private fun disconnectInternal() {
        stopWatchdog()
        executor.execute {
            try { backend.setState(tunnel, Tunnel.State.DOWN, null) } catch (e: Exception) {}
            tunnel = null
            activeKeyName = ""
            activeKeyConfig = null
            setStateInternal(VpnState.DISCONNECTED)
        }
    }

    /** Каждые 15 с проверяет handshake и перезапускает туннель, если он устарел */
    private fun startWatchdog() {
        stopWatchdog()
        // With a fixed delay, the first check runs after 15 s and each later check 15 s after the
        // previous one ends.
        watchdogJob = watchdogExecutor.scheduleWithFixedDelay({
            val t = tunnel ?: return@scheduleWithFixedDelay
            // DISCONNECTED and CONNECTING (a restart in progress) skip the round.
            if (state != VpnState.CONNECTED && state != VpnState.ERROR) return@scheduleWithFixedDelay
            // Example: after a restart at T, the checks at T+15 to T+75 are skipped, and the first
            // check at or after T+90 goes ahead.
            if (System.currentTimeMillis() - lastRestartAt < RESTART_MIN_INTERVAL_MS) {
                return@scheduleWithFixedDelay
            }
            // ERROR here is a failed restart: the tunnel is down, so it is raised again without
            // reading a handshake.
            if (state == VpnState.ERROR) { reconnectInternal(); return@scheduleWithFixedDelay }
            // If reading the handshake throws, only this round is skipped.
            val hs = try {
                backend.getLastHandshake(t)
            } catch (e: Exception) {
                return@scheduleWithFixedDelay
            }
            // Example: hs 1000 and now 1211 gives 211 > 210, so stale; at now 1210 it is not
            // stale. A value of -3 is always stale, and other negative values never are.
            val stale = if (hs == -3L) true else hs >= 0 && (System.currentTimeMillis() / 1000 - hs) > STALE_HANDSHAKE_SEC
            if (stale) reconnectInternal()
        }, 15, 15, TimeUnit.SECONDS)
    }

    private fun stopWatchdog() {
        // Passing true interrupts a check that is already running.
        watchdogJob?.cancel(true)
        watchdogJob = null
    }

    private fun reconnectInternal() {
        // Does nothing after a disconnect, because both fields are cleared then.
        val t = tunnel ?: return
        val cfgText = activeKeyConfig ?: return
        // Set before queueing, so later watchdog rounds respect the interval while the restart
        // waits in the queue.
        lastRestartAt = System.currentTimeMillis()
        executor.execute {
            try {
                setStateInternal(VpnState.CONNECTING)
                backend.setState(t, Tunnel.State.DOWN, null)
                // The sleep holds the single executor, so any queued connect or disconnect waits
                // as well.
                Thread.sleep(300)
                val normalized = normalizeConfig(cfgText)
                val cfg = Config.parse(ByteArrayInputStream(normalized.toByteArray(Charsets.UTF_8)))
                backend.setState(t, Tunnel.State.UP, cfg)
                setStateInternal(VpnState.CONNECTED)
            } catch (e: Exception) {
                // On failure the state becomes ERROR: connect and toggle work again, and the
                // watchdog tries the restart once more after the minimum interval.
                lastError = "восстановление не удалось: ждём следующей попытки"
                setStateInternal(VpnState.ERROR)
            }
        }
    }

    /** Выставляет PersistentKeepalive = 15 и добавляет параметры rekey в [Interface], если их нет */
    private fun normalizeConfig(text: String): String {
        // Every PersistentKeepalive value in any section becomes 15. If there is none, one line
        // goes right after the first [Peer] header only, and a header written as "[peer]" is
        // rewritten as "[Peer]". Example: "[Peer]\nPublicKey=x" becomes
        // "[Peer]\nPersistentKeepalive = 15\n\nPublicKey=x".
        var out = text
        val mobileKa = Regex("""(?i)(PersistentKeepalive\s*=\s*)\d+""")
        if (mobileKa.containsMatchIn(out)) {
            out = mobileKa.replace(out) { m -> m.groupValues[1] + "15" }
        } else {
            val peerIdx = out.indexOf("[Peer]", ignoreCase = true)
            if (peerIdx >= 0) {
                val head = out.substring(0, peerIdx)
                val tail = out.substring(peerIdx + "[Peer]".length)
                out = head + "[Peer]\nPersistentKeepalive = 15\n" + tail
            }
        }

        // Either key anywhere in the text means neither line is added.
        val hasRekey = out.contains("RekeyAfterTime", ignoreCase = true) ||
            out.contains("RekeyTimeout", ignoreCase = true)
        if (!hasRekey) {
            val ifaceIdx = out.indexOf("[Interface]", ignoreCase = true)
            if (ifaceIdx >= 0) {
                // The rekey lines go right after the [Interface] header line. If that header has
                // no newline after it, they are appended after an added newline; with no
                // [Interface] at all, the text is left unchanged.
                val lineEnd = out.indexOf('\n', ifaceIdx)
                val rekey = "RekeyAfterTime = 600\nRekeyTimeout = 2\n"
                out = if (lineEnd < 0) {
                    out + "\n" + rekey
                } else {
                    out.substring(0, lineEnd + 1) + rekey + out.substring(lineEnd + 1)
                }
            }
        }
        return out
    }
}
