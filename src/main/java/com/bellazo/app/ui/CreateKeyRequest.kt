package com.bellazo.app.ui

import com.bellazo.app.data.SimpleResponse
import com.bellazo.app.data.BellazoApi

internal suspend fun requestCreateKey(name: String?): SimpleResponse {
    // A null or blank name becomes "BELLAZO key", so the key always has a name.
    val safeName = if (name.isNullOrBlank()) "BELLAZO key" else name
    return BellazoApi.createKey(safeName)
}
