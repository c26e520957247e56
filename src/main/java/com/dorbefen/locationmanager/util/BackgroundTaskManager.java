package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/** Background tasks: each keeps the CPU awake (a partial wake lock) until it is stopped. */
public class BackgroundTaskManager {
    private static final BackgroundTaskManager INSTANCE = new BackgroundTaskManager();

    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastId;

    public static BackgroundTaskManager getInstance() {
        return INSTANCE;
    }

    /** Starts a task and gives its id. */
    public synchronized int startBackgroundTask(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TSLocationManager:task");
        lock.acquire();
        tasks.put(++lastId, lock);
        return lastId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock lock = tasks.remove(taskId);
        if (lock != null) {
            lock.release();
        }
    }
}
