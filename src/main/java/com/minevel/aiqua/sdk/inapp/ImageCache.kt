package com.minevel.aiqua.sdk.inapp

import android.content.Context
import android.graphics.Bitmap
import com.minevel.aiqua.sdk.ImageSoundCache
import com.minevel.common.MinevelLogger.Loggers
import java.io.IOException

object ImageCache {
    /**
     * The image from ImageSoundCache's memory and disk caches, or null when it cannot be had.
     */
    @JvmStatic
    fun load(context: Context, url: String): Bitmap? = orNull(url) { ImageSoundCache.getCachedImage(context, url) }

    /**
     * A campaign's media image from the "qginapp" disk cache that InAppManager preloads it into, or
     * null when it cannot be had.
     */
    fun loadMedia(context: Context, url: String): Bitmap? =
        orNull(url) { ImageSoundCache.getImageFromDiskCache(context, url, "qginapp") }

    private inline fun orNull(url: String, load: () -> Bitmap?): Bitmap? = try {
        load()
    } catch (e: IOException) {
        Loggers.d(e, "load image failed: %s", url)
        null
    }
}
