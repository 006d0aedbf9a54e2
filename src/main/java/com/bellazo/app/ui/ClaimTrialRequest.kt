package com.bellazo.app.ui

import com.bellazo.app.data.SimpleResponse
import com.bellazo.app.data.BellazoApi

/**
 * Claims the trial through BellazoApi; any thrown error reaches the caller.
 */
internal suspend fun requestClaimTrial(): SimpleResponse = BellazoApi.claimTrial()
