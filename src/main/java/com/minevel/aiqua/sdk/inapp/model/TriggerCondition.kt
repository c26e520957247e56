package com.minevel.aiqua.sdk.inapp.model

import com.minevel.aiqua.sdk.inapp.Parameter
import org.json.JSONObject

/**
 * The event that triggers a campaign, with parameter conditions joined by operator ("and"/"or").
 */
class TriggerCondition(val event: String, val operator: String, val params: List<Parameter>) {
    companion object {
        fun parse(json: JSONObject) =
            TriggerCondition(json.optString("event"), json.optString("operator"), Parameter.parseList(json.optJSONArray("params")))
    }
}
