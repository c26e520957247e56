package com.quantumgraph.sdk

import android.content.Context
import com.minevel.aiqua.sdk.SdkUtils
import com.minevel.aiqua.sdk.inapp.model.Campaign
import org.json.JSONObject

/**
 * An inbox message, made from an Inbox campaign.
 */
class AiqInbox private constructor(val json: JSONObject) {
    companion object {
        const val recordLimit = 20

        fun getAiqInbox(campaign: Campaign) = AiqInbox(campaign.toJson())

        /**
         * Keeps the given messages, keyed by notificationId, in the settings as the inbox.
         */
        fun updateInboxes(context: Context, inboxes: Map<String, AiqInbox>) {
            SdkUtils.setPreference("aiqInbox", JSONObject(inboxes.mapValues { it.value.json }).toString(), context)
        }
    }
}
