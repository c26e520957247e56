/*
 * Downloads images and sounds with SdkUtils.fetchBytes and keeps them in caches. Images go into a
 * PNG file cache under a subdirectory of the external or internal cache directory, and into an
 * in-memory map. Sounds are stored as raw files under "qgsdkres" in the app's files directory.
 * getCachedImage and getImageWithAspect check the map first, then go through fetchImage,
 * getImageFromDiskCache and downloadImage. Every decode retries with a larger sample size after
 * OutOfMemoryError. The two disk-writing methods are static synchronized, so they share the class
 * lock and never run at the same time.
 */
package com.minevel.aiqua.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;

import androidx.core.content.FileProvider;

import com.minevel.common.MinevelLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageSoundCache {

    /**
     * Shared by getCachedImage, keyed by the plain URL, and getImageWithAspect, keyed by the URL
     * followed by the ratio's string form (for example "…/a.png" plus "1.5"). Neither method puts
     * a null value in it, so a hit from containsKey always yields a bitmap.
     */
    private static Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    // disk cache
    // --------------------------------------------------------------------------

    /** Download image of any size, while catching OutOfMemory exception. */
    private static Bitmap downloadImage(String url) throws IOException {
        byte[] buffer;
        try {
            // If the buffer is empty, the IOException thrown below is itself caught by the catch
            // underneath. That catch logs it a second time and throws a new IOException with the
            // same message.
            buffer = SdkUtils.fetchBytes(url);
            if (buffer.length == 0) {
                MinevelLogger.d("download image but no data: %s", url);
                throw new IOException("Fetch image failed: " + url);
            }
        } catch (Throwable t) {
            MinevelLogger.d(t, "download image failed: %s", url);
            throw new IOException("Fetch image failed: " + url);
        }

        // The sample size doubles each pass: 1, 2, 4 … 64, which is seven attempts. For example, a
        // size of 4 decodes a 4000x3000 image as 1000x750. Only an OutOfMemoryError moves on to
        // the next size.
        for (int sampleSize = 1; sampleSize <= 64; sampleSize *= 2) {
            // A fresh stream is made on every pass because decodeStream reads the previous one to
            // its end.
            try (InputStream input = new ByteArrayInputStream(buffer)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
                // The IOExceptions thrown in this block are caught by the Throwable catch below,
                // which breaks out of the loop and ends at the final throw.
                if (bitmap == null) {
                    MinevelLogger.d("download image decode failed (no bitmap): %s", url);
                    throw new IOException("Fetch image failed: " + url);
                }

                if (bitmap.getHeight() == 0 || bitmap.getWidth() == 0) {
                    MinevelLogger.d("download image decode failed (invalid size): %s", url);
                    throw new IOException("Fetch image failed: " + url);
                }
                MinevelLogger.d("download image: %dx%d, %d, %s", bitmap.getWidth(), bitmap.getHeight(), sampleSize, url);
                return bitmap;

            } catch (OutOfMemoryError e) {
                MinevelLogger.d(e, "download image decode OOM: %d", sampleSize);
                // try again with the next sampleSize

            } catch (Throwable t) {
                MinevelLogger.d(t, "download image decode failed: %s", url);
                break;
            }
        }
        // Reached after all seven sizes ran out of memory, or after the loop was broken by a
        // decode failure.
        throw new IOException("Fetch image failed: " + url);
    }

    /** Download or retrieve the image file, does not cache in memory. */
    static Bitmap fetchImage(Context context, String url) throws IOException {
        // Can return null when a cached file exists but won't decode.
        return getImageFromDiskCache(context, url, "qgsdk");
    }

    /**
     * Returns true when the file already exists or was just written, and false only when the
     * download returned no bytes. Every other failure throws.
     */
    static synchronized boolean downloadSound(Context context, String url) throws IOException {
        if (url == null || url.isEmpty() || url.contains(" ")) {
            throw new IOException("Invalid sound url: " + url);
        }

        // The file name is the URL with every non-alphanumeric character removed, then the URL's
        // hash in hex, so URLs that differ only in punctuation ("a/b.mp3", "ab.mp3") get their own
        // file.
        File file = new File(soundFilePath(context, url));

        // mkdir creates only the last level ("qgsdkres"), so the files directory must already
        // exist. The "&&" binds tighter than "||", so the directory is only created when the
        // parent isn't null.
        if (file.getParentFile() == null || !file.getParentFile().exists() && !file.getParentFile().mkdir()) {
            MinevelLogger.d("download sound but invalid directory: %s, %s", url, file);
            throw new IOException("Invalid directory: " + file);
        }
        // Any existing file with this name counts as cached, and its content is not checked.
        if (file.exists()) {
            MinevelLogger.d("download sound (cached): %s, %s", url, file);
            return true;
        }

        try {
            byte[] buffer = SdkUtils.fetchBytes(url);

            if (buffer.length == 0) {
                MinevelLogger.d("download sound but no data: %s", url);
                return false;
            }

            try (InputStream input = new ByteArrayInputStream(buffer)) {
                // If createNewFile returns false because the file already exists, nothing is
                // written and control falls through to the throw at the end.
                if (file.createNewFile()) {
                    try (FileOutputStream output = new FileOutputStream(file)) {
                        byte[] buf = new byte[8192];
                        int read;
                        while ((read = input.read(buf)) != -1) {
                            output.write(buf, 0, read);
                        }
                        MinevelLogger.d("download sound success: %s, %s", url, file);
                        return true;
                    }
                } else {
                    MinevelLogger.d("download sound create file failed: %s, %s", url, file);
                }
            }
        } catch (Throwable t) {
            // The file is deleted, so a partly written file isn't later taken as a cached sound by
            // the exists() check above.
            MinevelLogger.d(t, "download sound failed: %s", url);
            try {
                if (file.exists()) {
                    if (file.delete()) {
                        MinevelLogger.d("delete file: %s", file);
                    } else {
                        MinevelLogger.d("delete file failed: %s", file);
                    }
                }
            } catch (Throwable subT) {
                MinevelLogger.d(subT, "delete file failed: %s", file);
            }
            throw new IOException(t);
        }
        // Reached only when createNewFile returned false.
        throw new IOException("Download sound failed: " + url);
    }

    /**
     * Uses the external cache when external storage is mounted or is built in. If
     * getExternalCacheDir returns null, it falls back to the internal cache.
     */
    private static File cacheDirFor(Context context, String subdirectory) {
        String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable())
            cachePath = context.getExternalCacheDir() != null ? context.getExternalCacheDir().getPath() : context.getCacheDir().getPath();
        else
            cachePath = context.getCacheDir().getPath();
        return new File(cachePath + File.separator + subdirectory);
    }

    static String soundFilePath(Context context, String url) throws IOException {
        if (url == null || url.isEmpty() || url.contains(" ")) {
            throw new IOException("Invalid sound url: " + url);
        }
        String fileName = url.replaceAll("[^A-Za-z0-9]", "") + Integer.toHexString(url.hashCode());
        // clearSoundCache empties this same "qgsdkres" directory.
        return new File(context.getFilesDir().getPath() + File.separator + "qgsdkres").getAbsolutePath() + File.separator + fileName;
    }

    static Uri getFileUri(Context context, String filePath) {
        // The authority is the package name plus ".qgsdk.fileprovider". It must match a
        // FileProvider declared for the app, and the file must lie under one of that provider's
        // paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".qgsdk.fileprovider", new File(filePath));
    }

    /**
     * Each axis gets an offset of half the spare space, or 0 when the source is wider or taller
     * than the target, which crops it on the right or bottom. For example, 100x50 into 100x80 is
     * drawn at (0, 15). After an OutOfMemoryError it halves both the source and the target, with
     * integer division, and tries again: 800x600 into 800x900 becomes 400x300 into 400x450.
     */
    private static Bitmap drawCentered(Bitmap source, int width, int height) {
        try {
            Bitmap centered = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(centered);
            canvas.drawBitmap(source,
                    (source.getWidth() < width ? (width - source.getWidth()) : 0) / 2.0F,
                    (source.getHeight() < height ? (height - source.getHeight()) : 0) / 2.0F,
                    null);
            return centered;
        } catch (OutOfMemoryError e) {
            // retry at half the size
            return drawCentered(Bitmap.createScaledBitmap(source,
                            source.getWidth() / 2, source.getHeight() / 2, true),
                    width / 2, height / 2);
        }
    }

    /**
     * Returns the decoded cached file, or null if that file won't decode. On a miss it downloads
     * the image, writes it as PNG, and returns it. If the cache directory can't be made, it
     * returns the download without caching it.
     */
    public static synchronized Bitmap getImageFromDiskCache(
            Context context, String url, String subdirectory) throws IOException {
        if (url == null || url.isEmpty() || url.contains(" ")) {
            throw new IOException("Invalid image url: " + url);
        }

        String fileName = url.replaceAll("[^A-Za-z0-9]", "") + Integer.toHexString(url.hashCode());
        File cacheDir = cacheDirFor(context, subdirectory);
        File cacheFile = new File(cacheDir.getAbsolutePath() + File.separator + fileName);

        // If the directory can't be made, the image is still fetched but nothing is written.
        if (cacheFile.getParentFile() == null || !cacheFile.getParentFile().exists() && !cacheFile.getParentFile().mkdir()) {
            MinevelLogger.d("download image (not to cache): %s (%s)", url, cacheFile);
            return downloadImage(url);
        }

        if (cacheFile.exists()) {
            // Uses the same doubling sample-size retry as downloadImage. Here, though, a null
            // bitmap or a zero size breaks out and returns null instead of throwing.
            for (int sampleSize = 1; sampleSize <= 64; sampleSize *= 2) {
                try (InputStream input = new FileInputStream(cacheFile)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                    Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
                    if (bitmap == null) {
                        MinevelLogger.d("download image (cached) decode failed (no bitmap): %s", url);
                        break;
                    }
                    if (bitmap.getHeight() == 0 || bitmap.getWidth() == 0) {
                        MinevelLogger.d("download image (cached) decode failed (invalid size): %s", url);
                        break;
                    }
                    MinevelLogger.d("download image (cached): %dx%d, %d, %s",
                            bitmap.getWidth(), bitmap.getHeight(), sampleSize, url);
                    return bitmap;

                } catch (OutOfMemoryError e) {
                    MinevelLogger.d(e, "download image (cached) decode OOM: %d", sampleSize);
                    // try again with the next sampleSize

                } catch (Throwable t) {
                    MinevelLogger.d(t, "download image (cached) decode failed: %s", url);
                    break;
                }
            }
            // The unreadable file stays on disk, so later calls with the same URL take this branch
            // again.
            return null;

        } else {
            // not cached
            Bitmap bitmap = downloadImage(url);
            try {
                // If the file already exists, createNewFile returns false. The downloaded bitmap
                // is still returned, just not written.
                if (cacheFile.createNewFile()) {
                    try (FileOutputStream output = new FileOutputStream(cacheFile)) {
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                            MinevelLogger.d("download image update cache: %dx%d, %s -> %s",
                                    bitmap.getWidth(), bitmap.getHeight(), url, cacheFile);
                        } else {
                            MinevelLogger.d("download image update cache failed: %dx%d, %s -> %s",
                                    bitmap.getWidth(), bitmap.getHeight(), url, cacheFile);
                            // Deleted, so the exists() check refetches instead of decoding it.
                            cacheFile.delete();
                        }
                    }
                } else {
                    MinevelLogger.d("download image create cache failed: %s", cacheFile);
                }
                return bitmap;
            } catch (Throwable t) {
                MinevelLogger.d(t, "download image update cache failed: %s", url);
                try {
                    if (cacheFile.exists()) {
                        if (cacheFile.delete()) {
                            MinevelLogger.d("delete file: %s", cacheFile);
                        } else {
                            MinevelLogger.d("delete file failed: %s", cacheFile);
                        }
                    }
                } catch (Throwable subT) {
                    MinevelLogger.d(subT, "delete file failed: %s", cacheFile);
                }
                throw new IOException(t);
            }
        }
    }

    /**
     * The memory map is checked first. On a miss the image goes through the "qgsdk" disk cache and
     * is then stored under the plain URL. A null result is returned without being stored.
     */
    public static Bitmap getCachedImage(Context context, String urlString) throws IOException {
        Bitmap bitmap;
        if (memoryCache.containsKey(urlString)) {
            MinevelLogger.d("download image with cache (memory cached): %s", urlString);
            bitmap = memoryCache.get(urlString);
        } else {
            MinevelLogger.d("download image with cache (not memory cached): %s", urlString);
            bitmap = fetchImage(context, urlString);
            if (bitmap == null)
                return null;
            memoryCache.put(urlString, bitmap);
        }
        return bitmap;
    }

    /**
     * applyDimension multiplies 64 by the display density. At density 2.0 that gives 128, so the
     * result is a 128x128 bitmap with the image fitted and centred.
     */
    static Bitmap scaleForLegacyDevice(Bitmap bitmap, Context context) {
        // on API 19 and below, fit the bitmap into a 64dp square
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, context.getResources().getDisplayMetrics());
            bitmap = scaleToFit(bitmap, pixels, pixels);
        }
        return bitmap;
    }

    /**
     * The key joins the URL and the ratio, so each ratio has its own padded copy. On a miss, ar
     * must not be null, because its floatValue() is read.
     */
    static Bitmap getImageWithAspect(Context context, final String urlString, Float ar) throws IOException {
        Bitmap padded;
        String key = urlString + ar;
        if (memoryCache.containsKey(key)) {
            MinevelLogger.d("download image with cache (cached): %s, %s", urlString, ar);
            padded = memoryCache.get(key);
        } else {
            MinevelLogger.d("download image with cache (not cached): %s, %s", urlString, ar);
            Bitmap bitmap = fetchImage(context, urlString);
            if (bitmap == null)
                return null;
            padded = padToAspect(bitmap, ar.floatValue());
            memoryCache.put(key, padded);
        }
        return padded;
    }

    /**
     * ar is width over height. An exact float match returns the same bitmap. Otherwise the image
     * is padded along one axis and stays centred: 100x100 with ar 1.5 gives 150x100, drawn at
     * x=25, and 300x100 with ar 2.0 gives 300x150, drawn at y=25.
     */
    private static Bitmap padToAspect(Bitmap bitmap, float ar) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        float ar2 = width / (float) height;

        MinevelLogger.d("Aspect ratios required: %f present: %f", ar, ar2);
        MinevelLogger.d("image size: %dx%d", width, height);

        if (ar == ar2) {
            return bitmap;

        } else {
            if (ar * height > width) {
                // centered padding
                int new_width = (int) (ar * height);
                int new_height = height;
                MinevelLogger.d("final size: %dx%d", new_width, new_height);
                return drawCentered(bitmap, new_width, new_height);

            } else {
                // centered padding
                int new_width = width;
                int new_height = (int) (width / ar);
                MinevelLogger.d("final size: %dx%d", new_width, new_height);
                return drawCentered(bitmap, new_width, new_height);
            }
        }
    }

    public static void clearSoundCache(Context context) {
        File fileLocation = new File(context.getFilesDir().getPath() + File.separator + "qgsdkres");
        // list() returns null when the directory doesn't exist, and the method then returns at
        // once.
        String[] flist = fileLocation.list();

        if (flist == null) {
            return;
        }
        for (String file : flist) {
            File f = new File(fileLocation.getAbsolutePath() + File.separator + file);
            try {
                // Files are deleted one by one. A failure is logged, and the loop goes on to the
                // next entry.
                if (f.delete()) {
                    MinevelLogger.d("clear sound cache: %s", file);
                } else {
                    MinevelLogger.d("clear sound cache failed: %s", file);
                }
            } catch (Throwable t) {
                MinevelLogger.d(t, "clear sound cache failed: %s", file);
            }
        }
    }

    /**
     * Computes a size with the same aspect ratio inside the destination box. For example, 100x200
     * into 128x128 gives 100*128/200 = 64, so 64x128, and 200x100 gives 128x64. The result is then
     * centred on a dest_width x dest_height canvas.
     */
    private static Bitmap scaleToFit(Bitmap bitmap, int dest_width, int dest_height) {
        int height = bitmap.getHeight(), width = bitmap.getWidth(),
                new_width, new_height;
        if (height > width) {
            new_width = width * dest_height / height;
            if (new_width > dest_width) {
                new_width = dest_width;
                new_height = height * dest_width / width;
            } else {
                new_height = dest_height;
            }
        } else {
            new_height = height * dest_width / width;
            if (new_height > dest_height) {
                new_height = dest_height;
                new_width = width * dest_height / height;
            } else {
                new_width = dest_width;
            }
        }
        try {
            bitmap = Bitmap.createScaledBitmap(bitmap, new_width, new_height, true);
            // The second scale limits each side to the original size. A 32x64 source is first
            // scaled to 64x128 and then back to 32x64, so the image never ends up larger than it
            // came.
            bitmap = Bitmap.createScaledBitmap(bitmap,
                    Math.min(new_width, width), Math.min(new_height, height), true);
        } catch (Error e) {
            MinevelLogger.d(e, "Error");
        }

        return drawCentered(bitmap, dest_width, dest_height);
    }
}
