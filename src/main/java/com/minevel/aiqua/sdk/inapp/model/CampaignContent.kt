/*
 * Holds a content object's media, which is null when the content has no media object.
 */
package com.minevel.aiqua.sdk.inapp.model

import org.json.JSONObject

class CampaignContent(val media: CampaignMedia?) {
    companion object {
        fun parse(json: JSONObject) = CampaignContent(json.optJSONObject("media")?.let { CampaignMedia.parse(it) })
    }
}
