package com.minevel.aiqua.sdk.inapp

import org.json.JSONArray
import org.json.JSONObject

/**
 * One parameter condition of a campaign: the event parameter under key, compared by operator
 * ("==", "!=", ">", ">=", "<", "<=") with value.
 */
class Parameter(val key: String, val operator: String, val value: Any?) {
    companion object {
        fun parseList(array: JSONArray?): List<Parameter> = List(array?.length() ?: 0) {
            val json: JSONObject = array!!.getJSONObject(it)
            Parameter(json.getString("key"), json.getString("operator"), json.opt("value"))
        }
    }
}
