package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.view.View
import android.webkit.WebView
import com.minevel.aiqua.sdk.inapp.InAppCallback
import com.minevel.aiqua.sdk.inapp.InAppException
import com.minevel.aiqua.sdk.inapp.model.Campaign

/**
 * The Html campaign: its media is the page at the media body item's url. It reports onOpen once
 * shown and onClose when closed.
 */
class CompactView(
    context: Context,
    campaign: Campaign,
    private val callback: InAppCallback,
    isLandscapeOrientation: Boolean
) : CardView(context, campaign) {
    val badge: CardView
        get() = this

    override fun mediaView(): View {
        val page = WebView(context)
        page.loadUrl(campaign.content?.media?.body?.item?.url ?: throw InAppException("No page url"))
        return page
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        callback.onOpen()
    }

    override fun close() = callback.onClose()

    fun cleanUp() {
        (media as WebView).destroy()
        removeAllViews()
    }
}
