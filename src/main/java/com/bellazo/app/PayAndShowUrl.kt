/*
 * Requests a payment on the IO dispatcher and stores its URL in the Compose state, or reports the
 * failure to the view model.
 */
package com.bellazo.app

import com.bellazo.app.data.BellazoApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Создать платёж и сохранить ссылку на оплату. */
private suspend fun payAndShowUrl(
    vm: com.bellazo.app.ui.MainViewModel,
    amount: Long,
    paymentUrl: androidx.compose.runtime.MutableState<String>,
) {
    try {
        val res = withContext(Dispatchers.IO) { BellazoApi.createPayment(amount) }
        paymentUrl.value = res.paymentUrl
    } catch (e: Exception) {
        // Only API errors keep their own message; any other exception gets a generic text.
        val msg = (e as? BellazoApi.ApiException)?.message ?: "ошибка оплаты"
        vm.updateError(msg)
    }
}
