package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

/** A location for a PersistEvent subscriber to persist, with the configured params. */
public class PersistEvent {
    public final Context context;
    public final TSLocation location;
    public final JSONObject params;

    public PersistEvent(Context context, TSLocation location, JSONObject params) {
        this.context = context;
        this.location = location;
        this.params = params;
    }
}
