package com.minevel.aiqua.sdk.model

import org.json.JSONObject

/**
 * One logged event; time is in milliseconds.
 */
class LoggedEvent(val name: String, val params: JSONObject?, val time: Long)
