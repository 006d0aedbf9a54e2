package com.bellazo.app.ui

import com.bellazo.app.data.SimpleResponse
import com.bellazo.app.data.BellazoApi

/**
 * Makes exactly the same BellazoApi.claimTrial call as requestClaimTrial.
 */
internal suspend fun requestClaimTrialRetry(): SimpleResponse = BellazoApi.claimTrial()
