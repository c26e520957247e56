/*
 * Holds optional service endpoint strings read from a JSON object. fromJson reads five keys,
 * passing null as each fallback, so an absent key leaves its field null. The JSONObject
 * constructor throws JSONException when the text is not a valid JSON object.
 */
package com.minevel.aiqua.sdk.remoteconfig

import com.minevel.common.json.JsonUtils
import org.json.JSONObject

internal data class Endpoints (
    val dback: String? = null,
    val user: String? = null,
    val personalization: String? = null,
    val recommendation: String? = null,
    val cstudio: String? = null,
) {

    companion object {
        // @throws org.json.JSONException
        fun fromJson(rawJson: String): Endpoints {
            val json = JSONObject(rawJson)

            return Endpoints(
                dback = JsonUtils.optString(json, "dback", null) ,
                user = JsonUtils.optString(json, "user", null) ,
                personalization = JsonUtils.optString(json, "personalization", null) ,
                recommendation = JsonUtils.optString(json, "recommendation", null) ,
                cstudio = JsonUtils.optString(json, "cstudio", null)
            )
        }
    }

}
