package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.minevel.aiqua.sdk.inapp.InAppListener
import com.minevel.aiqua.sdk.inapp.model.Campaign

/**
 * The CreativeStudio campaign: the creative at the endpoint, given the payload's id and version.
 * It reports onClose once the creative's page has loaded, and onError when it ends: null when the
 * creative calls qgCreative.close(), the error code when it fails to load.
 */
@SuppressLint("SetJavaScriptEnabled")
class CStudioView(context: Context, baseUrl: String, campaign: Campaign, listener: InAppListener) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
            private var failed = false

            override fun onPageFinished(view: WebView, url: String) {
                if (!failed) listener.onClose()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) {
                    failed = true
                    listener.onError(error.errorCode.toString())
                }
            }
        }
        addJavascriptInterface(object {
            @JavascriptInterface
            fun close() {
                post { listener.onError(null) }
            }
        }, "qgCreative")
        val payload = campaign.cStudioPayload!!
        loadUrl(
            Uri.parse(baseUrl).buildUpon().appendQueryParameter("id", payload.id)
                .appendQueryParameter("version", payload.version).toString()
        )
    }
}
