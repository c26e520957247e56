package com.minevel.aiqua.sdk

import android.content.Context
import com.minevel.aiqua.sdk.db.logged_event.LoggedEventAdapter
import com.minevel.aiqua.sdk.model.LoggedEvent
import com.minevel.aiqua.sdk.repo.PreferenceRepository
import com.minevel.common.MinevelLogger.Loggers
import org.json.JSONObject

/**
 * Logs SDK events into the LoggedEventAdapter, where preconditions find them, and counts errors.
 */
class EventLogger private constructor(private val context: Context) {

    fun logEvent(name: String, params: JSONObject? = null) {
        Loggers.d("logEvent: %s %s", name, params)
        LoggedEventAdapter.getInstance(context).insert(LoggedEvent(name, params, System.currentTimeMillis()))
    }

    fun logError(json: JSONObject?) {
        Loggers.e("logError: $json")
        val repository = PreferenceRepository(context)
        repository.errors = repository.errors + 1
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = EventLogger(context.applicationContext)
    }
}
