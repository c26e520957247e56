package com.minevel.aideal

import android.app.Application
import android.os.Build
import android.util.Log

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONObject

internal class RollbarExceptionHandler(
    private var application: Application,
    private var apikey: String,
    private var aiDealCacheStorage: AiDealCacheStorage,
    private var requestManager: RequestManager
) : Thread.UncaughtExceptionHandler {

    /**
     * This is captured when the object is built, so the instance must be created before it is
     * installed as the default handler, or it would hand every crash back to itself.
     */
    private var defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

    companion object {
        private const val PACKAGE = "com.minevel.aideal"
        private const val ROLLBAR_URL = "https://api.rollbar.com/api/1/item/"
        private const val LEVEL = "error"
        private const val PLATFORM = "android"
        private const val LANGUAGE = "java"
        private const val CONTEXT = "refer_to_the_message"
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        val stackTraceString = Log.getStackTraceString(e)
        // This is a plain substring match on the whole trace, so any frame or message naming this
        // package is reported. Crashes that never mention it are only passed on.
        if (stackTraceString.contains(PACKAGE)) {
            sendException(stackTraceString)
        }
        // Reporting never swallows the crash: the exception always reaches the previous handler
        // afterwards.
        defaultExceptionHandler.uncaughtException(t, e)
    }

    /**
     * Any failure while building the report, such as getPackageInfo throwing or a JSONException,
     * is caught here so that it cannot replace the original crash.
     */
    private fun sendException(stackTraceString: String) {
        try {
            val packageInfo = application.packageManager.getPackageInfo(application.packageName, 0)
            // Whole seconds, truncated: 12_999 ms becomes 12. It is sent as a string.
            val timestamp = System.currentTimeMillis()/1000

            // root
            val root = JSONObject()
            // root -> access token
            root.put("access_token", "")
            // root -> data
            val data = JSONObject()
            // root -> data -> environment
            data.put("environment", "release")
            // root -> data -> body
            val body = JSONObject()
            // root -> data -> body -> message
            val message = JSONObject()
            // root -> data -> body -> message -> body
            message.put("body", stackTraceString)
            // The nested objects are filled before they are put into their parents, following the
            // root -> data -> body shape.
            body.put("message", message)
            // root -> data -> body -> level
            body.put("level", LEVEL)
            // root -> data -> body -> timestamp
            body.put("timestamp", timestamp.toString())
            // root -> data -> body -> code_version
            body.put("code_version", packageInfo.versionCode)
            // root -> data -> body -> platform
            body.put("platform", PLATFORM)
            // root -> data -> body -> language
            body.put("language", LANGUAGE)
            // root -> data -> body -> context
            body.put("context", CONTEXT)
            // root -> data -> body -> client
            val client = JSONObject()
            // root -> data -> body -> client -> model
            client.put("model", Build.MANUFACTURER + " " + Build.MODEL)
            // root -> data -> body -> client -> os_version
            client.put("os_version", Build.VERSION.SDK_INT.toString())
            // root -> data -> body -> client -> app_version
            client.put("app_version", packageInfo.versionName)
            // root -> data -> body -> client -> identifier
            client.put("identifier", application.packageName)
            // root -> data -> body -> client -> build_number
            client.put("build_number", Build.VERSION.RELEASE)
            // root -> data -> body -> client
            body.put("client", client)
            // root -> data -> body -> custom
            val custom = JSONObject()
            // root -> data -> body -> custom -> apikey
            custom.put("apikey", apikey)
            // root -> data -> body -> custom -> uuid
            custom.put("uuid", aiDealCacheStorage.getString("aiDealUuid"))
            // root -> data -> body -> custom -> usid
            custom.put("usid", aiDealCacheStorage.getString("aiDealUsid"))
            // root -> data -> body -> custom
            body.put("custom", custom)
            // root -> data -> body
            data.put("body", body)
            // root -> data
            root.put("data", data)
            // send exception request
            requestManager.add(JsonObjectRequest(
                    Request.Method.POST,
                    ROLLBAR_URL,
                    root,
                    Response.Listener { Log.w("AID", "Send exception succeeded!") },
                    Response.ErrorListener { Log.e("AID", "Send exception failed!", it) }
                )
            )
        } catch (e: Exception) {
            // Only printed, so a failed report leaves the crash handling unchanged.
            e.printStackTrace()
        }
    }
}
