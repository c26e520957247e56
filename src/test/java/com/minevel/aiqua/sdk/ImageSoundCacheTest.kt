package com.minevel.aiqua.sdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ImageSoundCacheTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun file(name: String, bytes: ByteArray) = File(context.cacheDir, name).apply { writeBytes(bytes) }

    /**
     * A solid red 100x50 PNG, so its width to height ratio is 2.
     */
    private fun png(name: String) = file(name, Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).run {
        eraseColor(Color.RED)
        java.io.ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    })

    private fun fails(call: () -> Unit) = assertThrows(IOException::class.java, call)

    @Test
    fun padsToAspectAndKeepsInMemory() {
        val url = "file://" + png("wide.png")
        // For aspect 1, the 100x50 image is padded to 100x100: pixel (50,10) lies in transparent
        // padding above the image and reads 0, while (50,50) is red.
        val square = ImageSoundCache.getImageWithAspect(context, url, 1f)
        assertEquals(listOf(100, 100), listOf(square.width, square.height))
        assertEquals(listOf(0, Color.RED), listOf(square.getPixel(50, 10), square.getPixel(50, 50)))
        // Aspect 4 keeps the height of 50 and widens to 4 * 50 = 200.
        assertEquals(200, ImageSoundCache.getImageWithAspect(context, url, 4f).width)
        // The same URL and aspect returns the very same Bitmap instance.
        assertSame(square, ImageSoundCache.getImageWithAspect(context, url, 1f))
        assertSame(ImageSoundCache.getCachedImage(context, url), ImageSoundCache.getCachedImage(context, url))
    }

    @Test
    fun readsDiskCacheOnceFetched() {
        val source = png("disk.png")
        ImageSoundCache.fetchImage(context, "file://$source")
        // The source is deleted, so the read below can only be served from the disk copy kept
        // under "qgsdk".
        source.delete()
        assertEquals(100, ImageSoundCache.getImageFromDiskCache(context, "file://$source", "qgsdk").width)
        fails { ImageSoundCache.fetchImage(context, "file://" + File(context.cacheDir, "none.png")) }
    }

    @Test
    fun downloadsServesAndClearsSounds() {
        val url = "file://" + file("tone.mp3", byteArrayOf(1, 2, 3))
        assertTrue(ImageSoundCache.downloadSound(context, url))
        val path = ImageSoundCache.soundFilePath(context, url)
        assertArrayEquals(byteArrayOf(1, 2, 3), File(path).readBytes())
        // Sounds live in a qgsdkres folder under the files root and are exposed through the
        // authority packageName + ".qgsdk.fileprovider".
        assertEquals("content://${context.packageName}.qgsdk.fileprovider/files/qgsdkres/" + File(path).name,
            ImageSoundCache.getFileUri(context, path).toString())
        ImageSoundCache.clearSoundCache(context)
        assertFalse(File(path).exists())
        // A zero-byte download counts as a failure.
        assertFalse(ImageSoundCache.downloadSound(context, "file://" + file("empty.mp3", byteArrayOf())))
    }

    @Test
    fun refusesInvalidUrls() {
        // The space makes the third URL unusable, just like null and "".
        for (url in listOf(null, "", "file:///a b")) {
            fails { ImageSoundCache.downloadSound(context, url) }
            fails { ImageSoundCache.soundFilePath(context, url) }
            fails { ImageSoundCache.getImageFromDiskCache(context, url, "qgsdk") }
        }
    }
}
