/*
 * Shows a Sized campaign through CardView. badge gives back the view itself, and cleanUp removes
 * the close mark, card and media the view holds.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import com.minevel.aiqua.sdk.inapp.InAppListener
import com.minevel.aiqua.sdk.inapp.model.Campaign

/**
 * The Sized campaign; closing it reports onError(null).
 */
class BadgeView(
    context: Context,
    campaign: Campaign,
    private val listener: InAppListener,
    isLandscapeOrientation: Boolean
) : CardView(context, campaign) {
    val badge: CardView
        get() = this

    override fun close() = listener.onError(null)

    fun cleanUp() = removeAllViews()
}
