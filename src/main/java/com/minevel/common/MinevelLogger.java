/*
 * Writes SDK log lines under the single tag Minevel. Debug and error messages with arguments go
 * through String.format, and the nested Loggers class forwards to the same formatting for Kotlin
 * callers.
 */
package com.minevel.common;

import android.util.Log;

import java.util.Locale;

/**
 * The SDKs' log, written through android.util.Log. Messages with arguments are String.format
 * patterns; a message without arguments is written as it is.
 */
public final class MinevelLogger {
    private static final String TAG = "Minevel";

    private MinevelLogger() {
    }

    /**
     * With no arguments the text is returned as it is, so a message like "100%" is not parsed as a
     * pattern. Locale.ROOT keeps numbers formatted alike on every device.
     */
    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(Locale.ROOT, format, args);
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void d(Throwable throwable, String format, Object... args) {
        Log.d(TAG, format(format, args), throwable);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    /**
     * The same log for Kotlin callers.
     */
    public static final class Loggers {
        private Loggers() {
        }

        public static void d(String format, Object... args) {
            MinevelLogger.d(format, args);
        }

        public static void d(Throwable throwable, String format, Object... args) {
            MinevelLogger.d(throwable, format, args);
        }

        /**
         * Writes the message as it is, without any formatting.
         */
        public static void e(String message) {
            Log.e(TAG, message);
        }

        public static void e(Throwable throwable, String format, Object... args) {
            Log.e(TAG, format(format, args), throwable);
        }
    }
}
