/*
 * Serializable request body naming the plan to buy as a string.
 */
package com.bellazo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BuyPlanRequest(val plan: String)
