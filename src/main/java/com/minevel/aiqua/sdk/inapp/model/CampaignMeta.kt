package com.minevel.aiqua.sdk.inapp.model

import org.json.JSONObject

/**
 * The campaign's meta object, carried along as it came.
 */
class CampaignMeta(val json: JSONObject)
