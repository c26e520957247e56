/*
 * Holds parsed remote settings. fromJson takes each value from its key and otherwise falls back to
 * the same default as the constructor, for example 1 for pbMaxCampaigns. A malformed root throws
 * JSONException.
 */
package com.minevel.aiqua.sdk.remoteconfig

import org.json.JSONObject

internal data class RemoteConfig(
    val enablePushBooster: Boolean = false,
    val pbFetchInterval: Long = 0,
    val pbMaxCampaigns: Int = 1,
    val endpoints: Endpoints? = null,
) {

    companion object {
        // @throws org.json.JSONException
        fun fromJson(rawJson: String): RemoteConfig {
            val json = JSONObject(rawJson)

            return RemoteConfig(
                enablePushBooster = json.optBoolean("enablePushBooster", false),
                pbFetchInterval = json.optLong("pbFetchInterval", 0),
                pbMaxCampaigns = json.optInt("pbMaxCampaigns", 1),
                endpoints = json.optJSONObject("endpoints")
                    ?.let { Endpoints.fromJson(it.toString()) }
            )
        }
    }

}
