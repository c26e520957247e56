// Stands in for androidx.core.content.FileProvider (AndroidX Core, not served): a working replacement of
// getUriForFile, whose roots are the app's files, cache and external cache folders.
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class FileProvider {

    /**
     * content://authority/root-name/path for a file below one of the roots, else IllegalArgumentException.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String path;
        try {
            path = file.getCanonicalPath();
            String[] names = {"files", "cache", "external_cache"};
            File[] roots = {context.getFilesDir(), context.getCacheDir(), context.getExternalCacheDir()};
            for (int i = 0; i < roots.length; i++) {
                String root = roots[i] == null ? null : roots[i].getCanonicalPath();
                if (root != null && path.startsWith(root + File.separator)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .encodedPath(Uri.encode(names[i]) + '/' + Uri.encode(path.substring(root.length() + 1), "/"))
                            .build();
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }
}
