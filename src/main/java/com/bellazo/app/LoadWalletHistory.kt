package com.bellazo.app

import com.bellazo.app.data.BellazoApi

/** Загрузить историю кошелька. */
private suspend fun loadWalletHistory(): com.bellazo.app.data.HistoryResponse =
    BellazoApi.walletHistory()
