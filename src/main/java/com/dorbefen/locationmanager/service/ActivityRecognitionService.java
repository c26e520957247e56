package com.dorbefen.locationmanager.service;

public class ActivityRecognitionService {
    private static volatile String latest = "unknown";

    /** Records a detected activity (its type, as activity recognition reports it). */
    public static void onActivityDetected(String activity) {
        latest = activity;
    }

    /** The latest detected activity, unknown until one is seen. */
    public static String getLatestActivity() {
        return latest;
    }
}
