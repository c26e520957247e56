/*
 * One SQLiteOpenHelper over locationmanager.db holds both the locations table, used by persist,
 * all and destroy, and the geofences table used by GeofenceDAO. getInstance keeps one helper per
 * application context, and each location row stores an id and the location's JSON text.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The database: persisted locations, and the geofences GeofenceDAO keeps. */
public class LocationDatabase extends SQLiteOpenHelper {
    /**
     * Replaced whenever getInstance receives a different application context.
     */
    private static LocationDatabase instance;

    private final Context context;

    private LocationDatabase(Context context) {
        super(context, "locationmanager.db", null, 1);
        this.context = context;
    }

    /**
     * Synchronized so concurrent callers share one helper; a call with a different application
     * context gets a fresh helper bound to it.
     */
    public static synchronized LocationDatabase getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new LocationDatabase(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids only grow, so ordering by id gives insertion order.
        db.execSQL("CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE geofences (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL, radius REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        values.put("json", location.toJson().toString());
        // insert returns -1 on failure, reported here as false.
        return getWritableDatabase().insert("locations", null, values) != -1;
    }

    public List<LocationModel> all() {
        List<LocationModel> records = new ArrayList<>();
        // Ordered by id ascending; column 0 is the id and column 1 the JSON text.
        try (Cursor cursor = getReadableDatabase().query("locations", null, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                records.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
            }
        } catch (JSONException e) {
            // A row whose text is not valid JSON makes all throw IllegalStateException rather than
            // skip that row.
            throw new IllegalStateException(e);
        }
        return records;
    }

    public void destroy(List<LocationModel> records) {
        for (LocationModel record : records) {
            // One delete per record by id; ids already gone delete nothing, and an empty list
            // deletes nothing.
            getWritableDatabase().delete("locations", "id = ?", new String[]{String.valueOf(record.id)});
        }
    }
}
