/*
 * Transfers amount to the recipient named by to through BellazoApi and returns its
 * TransferResponse.
 */
package com.bellazo.app

import com.bellazo.app.data.BellazoApi
import com.bellazo.app.data.TransferResponse

suspend fun transferFunds(to: String, amount: Long): TransferResponse {
            return BellazoApi.transfer(to, amount)
        }
