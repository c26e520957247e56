/*
 * Builds an immutable snapshot of a creative's settings from a JSONObject, reading every key once
 * in init and substituting a default for any missing or mistyped value.
 */
package com.minevel.aiqua.sdk

import com.minevel.common.MinevelLogger
import org.json.JSONArray
import org.json.JSONObject

/**
 * As a data class, equals, hashCode, toString and copy consider only jsonObject, not the parsed
 * properties.
 */
data class StandardCreative(private val jsonObject: JSONObject) {
    /**
     * channelId is the only mutable property, so callers can replace it after parsing.
     */
    var channelId: String
    val accentColor: String
    private val pileUp: Boolean
    val title: String
    val message: String
    val subText: String
    val headsUp: Boolean
    val bgColor: String
    val textColor: String
    val imageUrl: String
    val q10CF: Boolean
    val resizeImage: Boolean
    val showTextOnly: Boolean
    val notificationId: Long
    val deepLink: String
    val actions: JSONArray?
    val poll: Boolean
    val bigImageUrl: String
    val compatibleNetworkType: Boolean
    val soundUrl: String
    val qgPayload: JSONObject?
    private val bgColor2: String
    private val bgGif: String

    init {

        channelId = jsonObject.optString("channelId", "")
        accentColor = jsonObject.optString("accentColor", "")
        pileUp = jsonObject.optBoolean("pileUp", false)
        // Title and message fall back to placeholder text rather than an empty string.
        title = jsonObject.optString("title", "Empty title")
        message = jsonObject.optString("message", "Empty message")
        subText = jsonObject.optString("subText", "")
        headsUp = jsonObject.optBoolean("headsUp", false)
        bgColor = jsonObject.optString("bgColor", "")
        textColor = jsonObject.optString("textColor", "")
        imageUrl = jsonObject.optString("imageUrl", "")
        q10CF = jsonObject.optBoolean("q10CF", false)
        // This key is snake_case, unlike the others, and a missing value defaults to true.
        resizeImage = jsonObject.optBoolean("resize_image", true)
        showTextOnly = jsonObject.optBoolean("showTextOnly", false)
        // Yields -1 when the key is absent or not numeric.
        notificationId = jsonObject.optLong("notificationId", -1)
        deepLink = jsonObject.optString("deepLink", "")
        // Stays null when the key is absent or not an array.
        actions = jsonObject.optJSONArray("actions")
        poll = jsonObject.optBoolean("poll", false)
        bigImageUrl = jsonObject.optString("bigImageUrl", "")
        // The JSON key carries an "is" prefix that the property name drops.
        compatibleNetworkType = jsonObject.optBoolean("isCompatibleNetworkType", true)
        soundUrl = jsonObject.optString("soundUrl", "")
        qgPayload = jsonObject.optJSONObject("qgPayload")
        bgColor2 = jsonObject.optString("bgColor2", "")
        bgGif = jsonObject.optString("bgGif", "")
        MinevelLogger.Loggers.d("jsonObject: %s", jsonObject)
    }
}
