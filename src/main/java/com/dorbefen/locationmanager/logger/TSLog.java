package com.dorbefen.locationmanager.logger;

import android.util.Log;

public class TSLog {
    private static final String TAG = "TSLocationManager";
    private static final String LINE = "+" + "-".repeat(60);

    public static final Logger logger = new Logger();

    /** Writes through android.util.Log. */
    public static class Logger {
        public void debug(String message) {
            Log.d(TAG, message);
        }

        public void info(String message) {
            Log.i(TAG, message);
        }

        public void warn(String message) {
            Log.w(TAG, message);
        }

        public void error(String message) {
            Log.e(TAG, message);
        }
    }

    public static String header(String title) {
        return "\n" + LINE + "\n| " + title + "\n" + LINE + "\n";
    }

    public static String boxRow(String text) {
        return "| " + text + "\n";
    }

    public static String warn(String message) {
        return "! " + message;
    }

    public static String error(String message) {
        return "!! " + message;
    }
}
