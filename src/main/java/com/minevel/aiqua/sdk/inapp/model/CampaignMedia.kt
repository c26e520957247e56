package com.minevel.aiqua.sdk.inapp.model

import org.json.JSONObject

/**
 * The header, body and footer of an expanded campaign, each holding one item, e.g. an "Image" url.
 */
class CampaignMedia(val header: Section?, val footer: Section?, val body: Section?) {
    class Section(val item: Item?)
    class Item(val type: String, val url: String)

    companion object {
        private fun section(json: JSONObject, key: String) = json.optJSONObject(key)?.let { section ->
            Section(section.optJSONObject("item")?.let { Item(it.optString("type"), it.optString("url")) })
        }

        fun parse(json: JSONObject) = CampaignMedia(section(json, "header"), section(json, "footer"), section(json, "body"))
    }
}
