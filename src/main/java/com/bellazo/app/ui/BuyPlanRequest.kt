package com.bellazo.app.ui

import com.bellazo.app.data.BuyPlanResponse
import com.bellazo.app.data.BellazoApi

/**
 * Passes the plan id straight through; failures from BellazoApi propagate to the caller.
 */
internal suspend fun requestBuyPlan(planId: String): BuyPlanResponse = BellazoApi.buyPlan(planId)
