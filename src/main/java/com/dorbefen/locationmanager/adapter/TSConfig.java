/*
 * Wraps the TSConfig SharedPreferences file: edit hands out its editor, and each getter reads one
 * key with a default when unset.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONException;
import org.json.JSONObject;

/** The settings, kept in the app's SharedPreferences. */
public class TSConfig {
    private final SharedPreferences prefs;

    /**
     * Private file named TSConfig; every instance reads the same file.
     */
    private TSConfig(Context context) {
        prefs = context.getSharedPreferences("TSConfig", Context.MODE_PRIVATE);
    }

    public static TSConfig getInstance(Context context) {
        return new TSConfig(context);
    }

    /**
     * Changes settings. Keys: odometer (float), isMoving, persist, autoSync (boolean), maxRecordsToPersist,
     * maxDaysToPersist (int), url (where sync posts), params (JSON text).
     */
    public SharedPreferences.Editor edit() {
        // Changes take effect only after the caller applies or commits this editor.
        return prefs.edit();
    }

    public Float getOdometer() {
        return prefs.getFloat("odometer", 0f);
    }

    public boolean getIsMoving() {
        return prefs.getBoolean("isMoving", false);
    }

    /**
     * Unset defaults: -1 here, 1 for days, true for persist and autoSync, false for isMoving, 0
     * for odometer.
     */
    public int getMaxRecordsToPersist() {
        return prefs.getInt("maxRecordsToPersist", -1);
    }

    public int getMaxDaysToPersist() {
        return prefs.getInt("maxDaysToPersist", 1);
    }

    public boolean getPersist() {
        return prefs.getBoolean("persist", true);
    }

    public boolean getAutoSync() {
        return prefs.getBoolean("autoSync", true);
    }

    public String getUrl() {
        // Empty when unset, which makes BackgroundGeolocation.sync fail while building the URL.
        return prefs.getString("url", "");
    }

    /**
     * A missing key yields {}, and text that is not a JSON object yields an empty object instead
     * of throwing.
     */
    public JSONObject getParams() {
        try {
            return new JSONObject(prefs.getString("params", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * The location is not consulted; only the persist flag decides.
     */
    public boolean shouldPersist(TSLocation location) {
        return getPersist();
    }
}
