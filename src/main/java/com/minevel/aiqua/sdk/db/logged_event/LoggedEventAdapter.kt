package com.minevel.aiqua.sdk.db.logged_event

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.minevel.aiqua.sdk.model.LoggedEvent
import org.json.JSONObject

/**
 * The logged events in SQLite, one helper per application.
 */
class LoggedEventAdapter private constructor(private val context: Context) :
    SQLiteOpenHelper(context, "qg_logged_events.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE logged_event (name TEXT NOT NULL, params TEXT, time INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun insert(event: LoggedEvent) {
        val values = ContentValues()
        values.put("name", event.name)
        values.put("params", event.params?.toString())
        values.put("time", event.time)
        writableDatabase.insert("logged_event", null, values)
    }

    /**
     * The events logged at or after millis, oldest first.
     */
    fun findEventsSince(millis: Long): Array<LoggedEvent> {
        val events = ArrayList<LoggedEvent>()
        readableDatabase.rawQuery(
            "SELECT name, params, time FROM logged_event WHERE time >= ? ORDER BY time", arrayOf(millis.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                events.add(LoggedEvent(cursor.getString(0), cursor.getString(1)?.let { JSONObject(it) }, cursor.getLong(2)))
            }
        }
        return events.toTypedArray()
    }

    companion object {
        private var instance: LoggedEventAdapter? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): LoggedEventAdapter {
            val application = context.applicationContext
            return instance?.takeIf { it.context === application }
                ?: LoggedEventAdapter(application).also { instance = it }
        }
    }
}
