/*
 * Forwards the recipient username and Long amount unchanged to BellazoApi.transfer.
 */
package com.bellazo.app.ui

import com.bellazo.app.data.BellazoApi
import com.bellazo.app.data.TransferResponse

suspend fun transferRequest(toUsername: String, amount: Long): TransferResponse =
    BellazoApi.transfer(toUsername, amount)
