/*
 * Builds one CampaignEntry per element of entries, in array order. A missing entries array, an
 * entry without a campaign object, or a campaign missing a required key throws JSONException and
 * fails the whole payload.
 */
package com.minevel.aiqua.sdk.inapp.model

import org.json.JSONObject

/**
 * The "inapp" payload: {"entries": [{"campaign": {...}}, ...]}.
 */
class CampaignPayload(val entries: List<CampaignEntry>) {
    companion object {
        fun parse(json: JSONObject): CampaignPayload {
            val entries = json.getJSONArray("entries")
            return CampaignPayload(List(entries.length()) {
                CampaignEntry(Campaign.parse(entries.getJSONObject(it).getJSONObject("campaign")))
            })
        }
    }
}
