/*
 * Runs the API reconcile call on the IO dispatcher and reports any failure to the view model; the
 * data is refreshed whether or not the call succeeded.
 */
package com.bellazo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reconcileWithError(vm: com.bellazo.app.ui.MainViewModel) {
    try {
        withContext(Dispatchers.IO) { com.bellazo.app.data.BellazoApi.reconcile() }
    } catch (e: Exception) {
        val msg = (e as? com.bellazo.app.data.BellazoApi.ApiException)?.message ?: "не удалось проверить оплату"
        vm.updateError(msg)
    }
    vm.refreshAll()
}
