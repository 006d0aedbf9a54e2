@file:JvmName("VpnManagerKt")

package com.bellazo.app.data

/** Минимальный интервал между рестартами туннеля */
internal const val RESTART_MIN_INTERVAL_MS = 90_000L

/** Handshake старше 210 с при живой сессии — признак мёртвой связи */
internal const val STALE_HANDSHAKE_SEC = 210L
