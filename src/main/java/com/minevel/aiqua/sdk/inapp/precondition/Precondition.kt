package com.minevel.aiqua.sdk.inapp.precondition

import com.minevel.aiqua.sdk.inapp.Parameter
import org.json.JSONObject

/**
 * The event, with its parameter conditions, that must have been logged within the window.
 */
class Precondition(val window: Window, val event: String, val params: List<Parameter>) {
    class Window(val millis: Long)

    companion object {
        fun parse(json: JSONObject) = Precondition(
            Window(json.getJSONObject("window").getLong("millis")),
            json.getString("event"),
            Parameter.parseList(json.optJSONArray("params"))
        )
    }
}
