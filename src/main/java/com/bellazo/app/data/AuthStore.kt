/*
 * Persists the auth token, user JSON and last notification id in one private preferences file.
 * Each write uses apply(), which saves asynchronously, and clear() removes all keys at once.
 */
package com.bellazo.app.data

import android.content.Context
import android.content.SharedPreferences

class AuthStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("bellazo_auth", Context.MODE_PRIVATE)

    fun getToken(): String? = prefs.getString("token", null)

    fun getUserJson(): String? = prefs.getString("user", null)

    fun save(token: String, userJson: String) {
        prefs.edit().putString("token", token).putString("user", userJson).apply()
    }

    /**
     * Returns 0 when no id has been stored yet.
     */
    fun getLastNotifId(): Long = prefs.getLong("last_notif_id", 0L)

    fun setLastNotifId(id: Long) {
        prefs.edit().putLong("last_notif_id", id).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
