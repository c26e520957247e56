// Stand-in for Google Play Services' GeofencingEvent (play-services-location, not served): what geofencing
// hands the app. Play Services builds it; here its caller (doing Play Services' part) does, with the constructor.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class GeofencingEvent {
    private final int transition;
    private final List<Geofence> geofences;
    private final Location location;

    public GeofencingEvent(int transition, List<Geofence> geofences, Location location) {
        this.transition = transition;
        this.geofences = geofences;
        this.location = location;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }

    public Location getTriggeringLocation() {
        return location;
    }
}
