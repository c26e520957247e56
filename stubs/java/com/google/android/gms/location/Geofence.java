// Stand-in for Google Play Services' Geofence (play-services-location, not served): a geofence that
// geofencing reports, with the transition codes Play Services uses.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    String getRequestId();
}
