/*
 * Forwards the prize type and optional amount unchanged to BellazoApi.spin.
 */
package com.bellazo.app.ui

import com.bellazo.app.data.SpinResponse
import com.bellazo.app.data.BellazoApi

suspend fun spinRequest(prizeType: String, amount: Int?): SpinResponse =
    BellazoApi.spin(prizeType, amount)
