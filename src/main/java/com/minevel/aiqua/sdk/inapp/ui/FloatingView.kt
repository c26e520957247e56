/*
 * Adds only the close action to CardView, so the card, media and expand toggle all come from
 * there; tapping the close mark reaches the listener.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import com.minevel.aiqua.sdk.inapp.InAppListener
import com.minevel.aiqua.sdk.inapp.model.Campaign

/**
 * The Floating campaign; closing it reports onError(null).
 */
class FloatingView(
    context: Context,
    campaign: Campaign,
    private val listener: InAppListener,
    isLandscapeOrientation: Boolean
) : CardView(context, campaign) {
    override fun close() = listener.onError(null)
}
