package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/** The location record that is posted, persisted and synced. */
public class TSLocation {
    private final JSONObject json = new JSONObject();

    public TSLocation(Context context, Location location, String activity) {
        this(context, location, activity, null);
    }

    public TSLocation(Context context, Location location, String activity, JSONObject provider) {
        JSONObject extras = new JSONObject();
        Bundle bundle = location.getExtras();
        try {
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    extras.put(key, JSONObject.wrap(bundle.get(key)));
                }
            }
            json.put("timestamp", location.getTime())
                    .put("coords", new JSONObject()
                            .put("latitude", location.getLatitude())
                            .put("longitude", location.getLongitude())
                            .put("accuracy", location.getAccuracy())
                            .put("speed", location.getSpeed())
                            .put("heading", location.getBearing())
                            .put("altitude", location.getAltitude()))
                    .put("extras", extras)
                    .put("activity", activity)
                    .putOpt("provider", provider);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
