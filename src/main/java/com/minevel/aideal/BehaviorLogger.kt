package com.minevel.aideal

import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns what BehaviorDetector sees into behaviours and sends them through the SocketClient.
 */
internal class BehaviorLogger(private val socketClient: SocketClient) {

    fun scroll(range: Int, width: Int, offset: Int) {
        val behavior = JSONObject()
            .put("type", "scroll")
            .put("range", range)
            .put("width", width)
            .put("offset", offset)
        socketClient.sendBehavior(JSONArray().put(behavior))
    }
}
