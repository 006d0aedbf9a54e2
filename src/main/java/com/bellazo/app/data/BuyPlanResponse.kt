package com.bellazo.app.data

import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────
//  BuyPlanResponse.kt
// ─────────────────────────────────────────────────────────────
@Serializable
data class BuyPlanResponse(val status: String = "", val tariff: String = "", val expires: String = "")
