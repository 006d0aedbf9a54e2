/*
 * Connection states sent to listeners, each carrying a display label.
 */
package com.bellazo.app.data

enum class VpnState(val label: String) {
    DISCONNECTED("без сети"),
    CONNECTING("подключаемся…"),
    CONNECTED("защищено"),
    ERROR("ошибка"),
}
