/*
 * Watches WebView navigations and calls onDone when a requested URL contains paid=1.
 */
package com.bellazo.app.ui

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class PaymentWebViewClient(private val onDone: () -> Unit) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val u = request.url.toString()
        // Any URL containing the substring matches and is not loaded; other URLs return false, so
        // the WebView loads them.
        if (u.contains("paid=1")) {
            onDone()
            return true
        }
        return false
    }
}
