/*
 * Reads and writes the geofences table through the shared LocationDatabase helper: insert stores a
 * TSGeofence keyed by identifier, and find rebuilds one from its row or gives null.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;

public class GeofenceDAO {
    private final LocationDatabase db;

    private GeofenceDAO(Context context) {
        db = LocationDatabase.getInstance(context);
    }

    public static GeofenceDAO getInstance(Context context) {
        return new GeofenceDAO(context);
    }

    public void insert(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("latitude", geofence.getLatitude());
        values.put("longitude", geofence.getLongitude());
        values.put("radius", geofence.getRadius());
        // identifier is the primary key, so CONFLICT_REPLACE overwrites an existing geofence with
        // that id.
        db.getWritableDatabase().insertWithOnConflict("geofences", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public TSGeofence find(String identifier) {
        try (Cursor cursor = db.getReadableDatabase().query("geofences", null, "identifier = ?", new String[]{identifier}, null, null, null)) {
            // Columns come back in table order, identifier, latitude, longitude, radius, so
            // indexes 1 to 3 hold the numbers, radius read as float; no row gives null.
            return cursor.moveToFirst() ? new TSGeofence(identifier, cursor.getDouble(1), cursor.getDouble(2), cursor.getFloat(3)) : null;
        }
    }
}
