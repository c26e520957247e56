/*
 * Handles one geofencing event from start to end, all from inside the constructor. It logs the
 * transition and the triggering geofence ids, adds device and config values to the triggering
 * location's extras, and posts that location on the default EventBus. For each triggering geofence
 * found in the geofence table it persists a location and posts a GeofenceEvent. Most paths end by
 * scheduling the background task identified by taskId to stop on the main thread after one second.
 */
package com.dorbefen.locationmanager.e;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDatabase;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceHandler {
    /**
     * Used as the prefix of the message logged when the delayed stop runs.
     */
    public static String TAG = Application.ply("");

    private Context context;

    private int taskId;

    /**
     * The fields are set before handle runs, because the delayed stop reads context and taskId;
     * the whole event is processed during construction.
     */
    public GeofenceHandler(Context context, GeofencingEvent event, int taskId) {
        this.taskId = taskId;
        this.context = context;
        handle(event);
    }

    private void stopBackgroundTask(long delay) {
        // A main-looper Handler runs the stop after delay milliseconds whatever thread calls this;
        // each call schedules its own stop, so several calls stop the same taskId several times.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(TAG + Application.ply(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }

    /**
     * Adds extra values to the location's extras bundle.
     * @param location
     */
    private void addExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        // A location without extras gets a new bundle, so the later getExtras in handle never
        // returns null.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.ply(""), Application.ply(""));
        extras.putFloat(Application.ply(""), config.getOdometer());
        // Passing a null receiver only reads the last sticky broadcast for the filter and
        // registers nothing; if there is none, the three sticky-based values are left out.
        Intent stickyIntent = context.registerReceiver(null, new IntentFilter(Application.ply("")));
        if (stickyIntent != null) {
            // The first int is cast to float before dividing, so the result is a float quotient:
            // 40 and 100 give 0.4, not the 0 of integer division.
            float ratio = (float) stickyIntent.getIntExtra(Application.ply(""), -1) / stickyIntent.getIntExtra(Application.ply(""), -1);
            extras.putFloat(Application.ply(""), ratio);
            int extraValue = stickyIntent.getIntExtra(Application.ply(""), -1);
            // Stored as true only when the extra is 2 or 5; a missing extra reads as -1 and gives
            // false.
            extras.putBoolean(Application.ply(""), extraValue == 2 || extraValue == 5);
        }

        location.setExtras(extras);
    }

    private void handle(GeofencingEvent event) {
        String action = Application.ply("");
        String soundId = "";
        // For any other transition code, action and soundId keep their initial values.
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = Application.ply("");
                soundId = Application.ply("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action = Application.ply("");
                soundId = Application.ply("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = Application.ply("");
                soundId = Application.ply("");
                break;
            default:
                break;
        }

        TSMediaPlayer.getInstance().debug(context, soundId);

        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(Application.ply("") + action));
        // One box row per triggering geofence, listing its request id.
        for (Geofence geofence : event.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(Application.ply(""));
        TSLog.logger.info(sb.toString());

        Location triggeredLocation = event.getTriggeringLocation();
        addExtras(triggeredLocation);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);

        // Update the extras with the current moving state and odometer.
        Bundle extras = triggeredLocation.getExtras();
        // Written after addExtras so these values reflect the config at this point in handling.
        extras.putBoolean(Application.ply(""), config.getIsMoving());
        extras.putFloat(Application.ply(""), config.getOdometer());

        // This location is posted once per event, before any per-geofence event, and, unlike the
        // per-geofence location, carries the current location provider.
        EventBus.getDefault().post(new TSLocation(context, triggeredLocation, ActivityRecognitionService.getLatestActivity(), TSLocationManager.getInstance(context).getCurrentLocationProvider()));

        for (Geofence geofence : event.getTriggeringGeofences()) {
            // No geofence events are posted when maxRecordsToPersist is 0, and the task ends.
            if (config.getMaxRecordsToPersist() == 0) {
                stopBackgroundTask(1000L);
                continue;
            }
            // Get custom TSGeofence from DB.
            TSGeofence tsgeofence = geofenceDAO.find(geofence.getRequestId());
            // A request id with no stored geofence is only logged; it is neither persisted nor
            // posted, and no stop is scheduled for it.
            if (tsgeofence == null) {
                TSLog.logger.error(Application.ply("") + geofence.getRequestId());
            } else {
                GeofenceEvent geofenceEvent = new GeofenceEvent(event, tsgeofence, new TSLocation(context, triggeredLocation, ActivityRecognitionService.getLatestActivity()));
                // The location is persisted before the GeofenceEvent is posted.
                persist(geofenceEvent.getLocation());
                EventBus.getDefault().post(geofenceEvent);
            }
        }
    }

    /**
     * Persists a geofence location.
     *
     * @param location
     */
    private void persist(TSLocation location) {
        TSConfig config = TSConfig.getInstance(context);

        // Locations the config rejects are dropped, and the task is still stopped.
        if (!config.shouldPersist(location)) {
            stopBackgroundTask(1000L);
            return;
        }

        // A PersistEvent subscriber replaces local storage entirely; the local database is used
        // only when nobody subscribes.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            // The check shown in class a returns false, so with a subscriber present this logs a
            // warning and posts nothing.
            if (com.dorbefen.locationmanager.b.a.a().a(context)) {
                EventBus.getDefault().post(new PersistEvent(context, location, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.ply("")));
            }
        } else {
            // Local storage needs both a nonzero maxDaysToPersist and persist enabled; otherwise
            // the task stops with nothing written.
            if (!(config.getMaxDaysToPersist() != 0 && config.getPersist())) {
                stopBackgroundTask(1000L);
                return;
            }
            if (LocationDatabase.getInstance(context).persist(location)) {
                if (config.getAutoSync()) {
                    // With autoSync, the stop waits for the sync, and either callback schedules
                    // it; the return skips the stop at the end.
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> records) {
                            stopBackgroundTask(1000L);
                        }

                        @Override
                        public void onFailure(String error) {
                            stopBackgroundTask(1000L);
                        }
                    });
                    return;
                }
            } else {
                TSLog.logger.error(TSLog.error(Application.ply("") + location));
            }
        }

        // Reached after the subscriber branch, after a failed write, and after a write without
        // autoSync.
        stopBackgroundTask(1000L);
    }
}
