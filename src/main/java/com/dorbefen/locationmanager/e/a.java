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
import com.dorbefen.locationmanager.data.sqlite.b;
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

public class a {
    public static String c = Application.ply("");

    private Context a_4;

    private int b_3;

    public a(Context context, GeofencingEvent event, int taskId) {
        this.b_3 = taskId;
        this.a_4 = context;
        a(event);
    }

    private void a(long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(c + Application.ply(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(a_4, b_3);
            }
        }, delay);
    }

    /**
     * Adds extra values to the location's extras bundle.
     * @param location
     */
    private void a(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(a_4);
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.ply(""), Application.ply(""));
        Float odometer = config.getOdometer();
        extras.putFloat(Application.ply(""), odometer);
        Intent stickyIntent = a_4.registerReceiver(null, new IntentFilter(Application.ply("")));
        if (stickyIntent != null) {
            float ratio = (float) stickyIntent.getIntExtra(Application.ply(""), -1) / stickyIntent.getIntExtra(Application.ply(""), -1);
            extras.putFloat(Application.ply(""), ratio);
            int extraValue = stickyIntent.getIntExtra(Application.ply(""), -1);
            boolean matches = (extraValue == 2 || extraValue == 5);
            extras.putBoolean(Application.ply(""), matches);
        }

        location.setExtras(extras);
    }

    private void a(GeofencingEvent event) {
        String action = Application.ply("");
        String soundId = "";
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

        TSMediaPlayer.getInstance().debug(a_4, soundId);

        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(Application.ply("") + action));
        for (Geofence geofence : event.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(Application.ply(""));
        TSLog.logger.info(sb.toString());

        Location triggeredLocation = event.getTriggeringLocation();
        a(triggeredLocation);

        TSConfig config = TSConfig.getInstance(a_4);
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(a_4);

        TSLocationManager lm = TSLocationManager.getInstance(a_4);

        // Update the extras with the current moving state and odometer.
        Bundle extras = triggeredLocation.getExtras();
        boolean isMoving = config.getIsMoving();
        extras.putBoolean(Application.ply(""), isMoving);
        Float odometer = config.getOdometer();
        extras.putFloat(Application.ply(""), odometer);

        EventBus.getDefault().post(new TSLocation(a_4, triggeredLocation, ActivityRecognitionService.f(), lm.getCurrentLocationProvider()));

        for (Geofence geofence : event.getTriggeringGeofences()) {
            // No geofence events are posted when maxRecordsToPersist is 0, and the task ends.
            if (config.getMaxRecordsToPersist() == 0) {
                a(1000L);
                continue;
            }
            // Get custom TSGeofence from DB.
            TSGeofence tsgeofence = geofenceDAO.find(geofence.getRequestId());
            if (tsgeofence == null) {
                TSLog.logger.error(Application.ply("") + geofence.getRequestId());
            } else {
                TSLocation tslocation = new TSLocation(a_4, triggeredLocation, ActivityRecognitionService.f());
                GeofenceEvent geofenceEvent = new GeofenceEvent(event, tsgeofence, tslocation);
                a(geofenceEvent.getLocation());
                EventBus.getDefault().post(geofenceEvent);
            }
        }
    }

    /**
     * Persists a geofence location.
     *
     * @param location
     */
    private void a(TSLocation location) {
        TSConfig config = TSConfig.getInstance(a_4);

        if (!config.shouldPersist(location)) {
            a(1000L);
            return;
        }

        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (com.dorbefen.locationmanager.b.a.a().a(a_4)) {
                EventBus.getDefault().post(new PersistEvent(a_4, location, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.ply("")));
            }
        } else {
            if (!(config.getMaxDaysToPersist() != 0 && config.getPersist())) {
                a(1000L);
                return;
            }
            if (b.a(a_4).persist(location)) {
                if (TSConfig.getInstance(a_4).getAutoSync()) {
                    BackgroundGeolocation module = BackgroundGeolocation.getInstance(a_4);
                    module.sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> records) {
                            a.this.a(1000L);
                        }

                        @Override
                        public void onFailure(String error) {
                            a.this.a(1000L);
                        }
                    });
                    return;
                }
            } else {
                TSLog.logger.error(TSLog.error(Application.ply("") + location));
            }
        }

        a(1000L);
    }
}
