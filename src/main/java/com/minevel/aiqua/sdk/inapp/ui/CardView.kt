package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.minevel.aiqua.sdk.inapp.ImageCache
import com.minevel.aiqua.sdk.inapp.InAppException
import com.minevel.aiqua.sdk.inapp.model.Campaign

/**
 * What the Floating, Sized and Html views show: a close mark over the campaign's card image, and
 * the campaign's media below it while expanded. Tapping the card toggles expanded.
 */
abstract class CardView(context: Context, val campaign: Campaign) : LinearLayout(context) {
    var topMargin = campaign.topMargin

    var expanded = false
        set(value) {
            field = value
            media.visibility = if (value) VISIBLE else GONE
        }

    init {
        orientation = VERTICAL
        setPadding(0, topMargin, 0, 0)
        val close = TextView(context)
        close.text = "×"
        close.contentDescription = "close"
        close.setOnClickListener { close() }
        addView(close)
        val card = ImageView(context)
        card.setImageBitmap(
            ImageCache.load(context, campaign.imageUrl) ?: throw InAppException("Invalid image url: " + campaign.imageUrl)
        )
        card.setOnClickListener { expanded = !expanded }
        addView(card)
    }

    protected val media: View = mediaView()

    init {
        addView(media)
        expanded = campaign.expandStatus
    }

    protected abstract fun close()

    /**
     * The images of the media's header, body and footer items, as InAppManager preloaded them;
     * those that do not load are left out.
     */
    protected open fun mediaView(): View {
        val layout = LinearLayout(context)
        layout.orientation = VERTICAL
        val media = campaign.content?.media
        for (section in listOf(media?.header, media?.body, media?.footer)) {
            val item = section?.item ?: continue
            val image = if ("Image".equals(item.type, ignoreCase = true)) ImageCache.loadMedia(context, item.url) else null
            if (image != null) {
                layout.addView(ImageView(context).apply { setImageBitmap(image) })
            }
        }
        return layout
    }
}
