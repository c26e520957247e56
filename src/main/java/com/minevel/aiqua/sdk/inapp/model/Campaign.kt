/*
 * Reads an in-app campaign from its JSON once, into fields. Required keys throw JSONException, so
 * parse fails for the whole campaign when one is missing. The var fields hold the display state
 * that can change on the device, and toJson writes them over a copy of the kept JSON, so keys this
 * class never reads survive the round trip.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.aiqua.sdk.inapp.precondition.Precondition
import com.minevel.common.json.JsonUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * An in-app campaign, read from its JSON; times are in seconds, delayTime too. The JSON is kept, so
 * toJson gives it back with the display state that changes on the device.
 */
class Campaign private constructor(private val json: JSONObject) : Cloneable {
    /**
     * getLong throws when notificationId is absent or not a number; typeCode behaves the same way.
     */
    val notificationId = json.getLong("notificationId")
    val messageNo = json.optInt("messageNo")
    val typeCode = json.getInt("typeCode")
    val startTime = json.optLong("startTime")
    val endTime = json.optLong("endTime")
    val delayTime = json.optLong("delayTime")
    val showOnce = json.optBoolean("showOnce")
    val maxNumTimesToShow = json.optInt("maxNumTimesToShow", -1)
    val msgIntervalMinutes = json.optLong("msgIntervalMinutes")
    val totalCap = json.optInt("totalCap")
    val cycle = json.optInt("cycle")
    val logReceived = json.optBoolean("logReceived")
    val imageUrl = json.optString("imageUrl")
    /**
     * A missing triggerCondition is parsed from an empty object, so this is never null: its event
     * and operator are empty and it has no params.
     */
    val triggerCondition = TriggerCondition.parse(json.optJSONObject("triggerCondition") ?: JSONObject())
    val precondition = json.optJSONObject("precondition")?.let { Precondition.parse(it) }
    val content = json.optJSONObject("content")?.let { CampaignContent.parse(it) }
    val cStudioPayload = json.optJSONObject("cStudioPayload")?.let {
        CStudioPayload(JsonUtils.optString(it, "id", null), JsonUtils.optString(it, "version", null))
    }
    var meta = json.optJSONObject("meta")?.let { CampaignMeta(it) }
    var cornerRadius = json.optDouble("cornerRadius", 0.0).toFloat()
    var topMargin = json.optInt("topMargin")
    var expandStatus = json.optBoolean("expandStatus")
    var shown = json.optBoolean("shown")
    var closePermanent = json.optBoolean("closePermanent")
    val displayHistory: MutableList<Long> = json.optJSONArray("displayHistory")
        ?.let { history -> MutableList(history.length()) { history.getLong(it) } } ?: ArrayList()

    /**
     * Copies the kept JSON through its string first, so the puts never change it; put with a null
     * meta removes the meta key from the copy.
     */
    fun toJson(): JSONObject = JSONObject(json.toString())
        .put("shown", shown)
        .put("displayHistory", JSONArray(displayHistory))
        .put("closePermanent", closePermanent)
        .put("cornerRadius", cornerRadius.toDouble())
        .put("topMargin", topMargin)
        .put("expandStatus", expandStatus)
        .put("meta", meta?.json)

    /**
     * Goes through toJson, so the clone gets its own displayHistory list built from the current
     * state.
     */
    public override fun clone() = Campaign(toJson())

    override fun toString() = "Campaign($notificationId, $messageNo, type $typeCode)"

    companion object {
        fun parse(json: JSONObject) = Campaign(json)
    }
}
