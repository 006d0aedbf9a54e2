package com.bellazo.app.ui

import com.bellazo.app.data.BellazoApi

internal suspend fun requestLogout() {
    // Any exception from logout is swallowed, so this call never fails its caller.
    try {
        BellazoApi.logout()
    } catch (_: Exception) {
        // Errors from the logout call are ignored.
    }
}
