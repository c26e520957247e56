/*
 * Logs in-app events through EventLogger, each with one parameter, notificationId; logClosed is
 * logEvent with the name qg_inapp_closed.
 */
package com.minevel.aiqua.sdk.inapp

import android.content.Context
import com.minevel.aiqua.sdk.EventLogger
import org.json.JSONObject

object InAppTracker {
    fun logEvent(context: Context, name: String, notificationId: Long) {
        EventLogger.getInstance(context).logEvent(name, JSONObject().put("notificationId", notificationId))
    }

    fun logClosed(context: Context, notificationId: Long) {
        logEvent(context, "qg_inapp_closed", notificationId)
    }
}
