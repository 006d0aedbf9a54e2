/*
 * Creates a payment for amount through BellazoApi and returns the API's response.
 */
package com.bellazo.app

import com.bellazo.app.data.PaymentCreateResponse
import com.bellazo.app.data.BellazoApi

suspend fun createPayment(amount: Long): PaymentCreateResponse {
                return BellazoApi.createPayment(amount)
            }
