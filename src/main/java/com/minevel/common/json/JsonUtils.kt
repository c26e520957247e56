package com.minevel.common.json

import org.json.JSONObject

object JsonUtils {
    /**
     * The string under key, or the fallback when the key is absent or JSON null.
     */
    fun optString(json: JSONObject, key: String, fallback: String?): String? =
        if (json.isNull(key)) fallback else json.optString(key, fallback)
}
