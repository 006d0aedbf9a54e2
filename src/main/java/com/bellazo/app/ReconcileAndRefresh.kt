/*
 * Runs the API reconcile call on the IO dispatcher, swallowing any exception, then refreshes the
 * view model either way.
 */
package com.bellazo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun reconcileAndRefresh(vm: com.bellazo.app.ui.MainViewModel) {
    try { withContext(Dispatchers.IO) { com.bellazo.app.data.BellazoApi.reconcile() } } catch (_: Exception) {}
    vm.refreshAll()
}
