/*
 * Forwards a new username to BellazoApi; any error reaches the caller.
 */
package com.bellazo.app.ui

import com.bellazo.app.data.SimpleResponse
import com.bellazo.app.data.BellazoApi

internal suspend fun requestChangeUsername(newName: String): SimpleResponse = BellazoApi.changeUsername(newName)
