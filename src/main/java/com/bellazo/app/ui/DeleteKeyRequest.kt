/*
 * Deletes a key via BellazoApi; a null id skips the call and returns null.
 */
package com.bellazo.app.ui

import com.bellazo.app.data.SimpleResponse
import com.bellazo.app.data.BellazoApi

internal suspend fun requestDeleteKey(keyId: String?): SimpleResponse? {
    if (keyId == null) return null
    return BellazoApi.deleteKey(keyId)
}
