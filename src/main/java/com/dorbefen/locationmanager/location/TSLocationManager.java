package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TSLocationManager {
    private final LocationManager manager;

    private TSLocationManager(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static TSLocationManager getInstance(Context context) {
        return new TSLocationManager(context);
    }

    /** The providers' state: location on, and each of gps and network on. */
    public JSONObject getCurrentLocationProvider() {
        try {
            return new JSONObject()
                    .put("enabled", manager.isLocationEnabled())
                    .put(LocationManager.GPS_PROVIDER, manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    .put(LocationManager.NETWORK_PROVIDER, manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
