package com.minevel.aiqua.sdk

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * Stores a string setting where PreferenceRepository reads it.
 */
fun saveString(key: String, value: String, context: Context) {
    SdkUtils.setPreference(key, value, context)
}

/**
 * The error report EventLogger.logError takes: the package and the throwable with its trace.
 */
fun errorObject(context: Context, throwable: Throwable): JSONObject? =
    JSONObject().put("packageName", context.packageName).put("error", Log.getStackTraceString(throwable))

/**
 * Keeps the latest in-app display (notificationId and time in milliseconds) in the settings.
 */
fun recordCampaignDisplay(context: Context, notificationId: Long) {
    val display = JSONObject().put("notificationId", notificationId).put("time", System.currentTimeMillis())
    SdkUtils.setPreference("lastInAppDisplay", display.toString(), context)
}

fun currentTimeSeconds(): Long = System.currentTimeMillis() / 1000
