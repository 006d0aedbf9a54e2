/*
 * Holds the decoded result of a spin request; every field has a default, so JSON that leaves a
 * field out still decodes.
 */
package com.bellazo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key prize_type fills prizeType, and amount, unlimit and error stay null when absent.
 */
@Serializable
data class SpinResponse(
    val win: Boolean = false,
    @SerialName("prize_type") val prizeType: String = "",
    val chance: Double = 0.0,
    val angle: Double = 0.0,
    val amount: Int? = null,
    val unlimit: Boolean? = null,
    val balance: Long = 0,
    val error: String? = null,
)
