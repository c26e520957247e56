package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.GeofencingEvent;

public class GeofenceEvent {
    private final GeofencingEvent event;
    private final TSGeofence geofence;
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.event = event;
        this.geofence = geofence;
        this.location = location;
    }

    public int getTransition() {
        return event.getGeofenceTransition();
    }

    public TSGeofence getGeofence() {
        return geofence;
    }

    public TSLocation getLocation() {
        return location;
    }
}
