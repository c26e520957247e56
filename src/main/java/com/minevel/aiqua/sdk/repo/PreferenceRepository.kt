/*
 * Gives typed properties over values stored through SdkUtils. Each getter reads its key with a
 * fixed default on every access, and each setter writes straight away, so nothing is cached in
 * this object. Endpoint getters default to null, which lets callers tell an unset endpoint from a
 * stored one. appId and campaignIdentifier can only be read here. The in-app-matched flag can only
 * be raised to true from outside, through markFirstLaunchInAppMatched.
 */
package com.minevel.aiqua.sdk.repo

import android.content.Context
import com.minevel.aiqua.sdk.SdkUtils

class PreferenceRepository (
    private val context: Context
) {
    companion object {
        /**
         * These values are the stored keys themselves, so changing one orphans anything already
         * saved under the old key.
         */
        const val APP_ID = "appId"
        const val KEY_ERRORS = "errors" // Long
        const val KEY_USER_ID_CREATE_TIME = "userIdCreateTime"
        const val PROFILE_AS_STRING = "profileAsString" // {json}
        const val USER_DETAILS_AS_STRING = "userDetailsAsString" // {json}
        /**
         * The short values "fep" and "fal" differ from the constant names, but only the value is
         * stored.
         */
        const val FIRST_EXIT_PUSH = "fep" // FEP (first exit push)
        const val KEY_IS_FIRST_LAUNCH = "fal" // FAL (first app launch)
        const val KEY_FIRST_LAUNCH_IN_APP_MATCHED = "firstLaunchInAppMatched"
        const val CAMPAIGN_IDENTIFIER = "campaignIdentifier"

        const val KEY_PERSONALIZATION_ENDPOINT = "personalization_endpoint"
        const val KEY_RECOMMENDATION_ENDPOINT = "recommendation_endpoint"
        const val KEY_DBACK_ENDPOINT = "dback_endpoint"
        const val KEY_CREATIVE_STUDIO_ENDPOINT = "creative_studio_endpoint"
        const val KEY_USER_ENDPOINT = "user_endpoint"

        const val KEY_AIQ_GEOFENCING_CAPABLE = "aiq_geofencing_capable"

        const val SDK_SUB_TYPE = "aiq_sdk_sub_type"
        const val SDK_SUB_VERSION = "aiq_sdk_sub_version"
    }

    /**
     * There is no setter in this class, so this reads "" unless a value has been stored under
     * APP_ID.
     */
    val appId: String
        get() = SdkUtils.getPreference(context, APP_ID, "")

    var errors: Long
        get() = SdkUtils.getPreference(context, KEY_ERRORS, 0L)
        set(value) {
            SdkUtils.setPreference(KEY_ERRORS, value, context)
        }

    var userIdCreateTime: Long
        get() = SdkUtils.getPreference(context, KEY_USER_ID_CREATE_TIME, 0L)
        set(value) {
            SdkUtils.setPreference(KEY_USER_ID_CREATE_TIME, value, context)
        }

    /**
     * Defaults to "{}" so a caller parsing it as JSON gets an empty object before anything is
     * saved.
     */
    var profileAsString: String
        get() = SdkUtils.getPreference(context, PROFILE_AS_STRING, "{}")
        set(value) {
            SdkUtils.setPreference(PROFILE_AS_STRING, value, context)
        }

    /**
     * Uses the same "{}" default as profileAsString.
     */
    var userDetailsAsString: String
        get() = SdkUtils.getPreference(context, USER_DETAILS_AS_STRING, "{}")
        set(value) {
            SdkUtils.setPreference(USER_DETAILS_AS_STRING, value, context)
        }

    /**
     * Defaults to true, so launch counts as first until a caller writes false.
     */
    var isFirstAppLaunch: Boolean
        get() = SdkUtils.getPreference(context, KEY_IS_FIRST_LAUNCH, true)
        set(value) {
            SdkUtils.setPreference(KEY_IS_FIRST_LAUNCH, value, context)
        }

    var isFirstLaunchInAppMatched: Boolean
        get() = SdkUtils.getPreference(context, KEY_FIRST_LAUNCH_IN_APP_MATCHED, false)
        /**
         * The private setter leaves markFirstLaunchInAppMatched as the only outside way to change
         * the flag, and it only ever writes true.
         */
        private set(value) {
            SdkUtils.setPreference(KEY_FIRST_LAUNCH_IN_APP_MATCHED, value, context)
        }

    fun markFirstLaunchInAppMatched() {
        isFirstLaunchInAppMatched = true
    }

    var firstExitPush: String
        get() = SdkUtils.getPreference(context, FIRST_EXIT_PUSH, "")
        set(value) {
            SdkUtils.setPreference(FIRST_EXIT_PUSH, value, context)
        }

    val campaignIdentifier: String
        get() = SdkUtils.getPreference(context, CAMPAIGN_IDENTIFIER, "")

    /**
     * null is the default here, so an endpoint never stored reads as null; what storing null does
     * is left to SdkUtils.setPreference.
     */
    var dbackEndpoint: String?
        get() = SdkUtils.getPreference(context, KEY_DBACK_ENDPOINT, null)
        set(value) {
            SdkUtils.setPreference(KEY_DBACK_ENDPOINT, value, context)
        }

    var personalizationEndpoint: String?
        get() = SdkUtils.getPreference(context, KEY_PERSONALIZATION_ENDPOINT, null)
        set(value) {
            SdkUtils.setPreference(KEY_PERSONALIZATION_ENDPOINT, value, context)
        }

    var recommendationEndpoint: String?
        get() = SdkUtils.getPreference(context, KEY_RECOMMENDATION_ENDPOINT, null)
        set(value) {
            SdkUtils.setPreference(KEY_RECOMMENDATION_ENDPOINT, value, context)
        }

    var userEndpoint: String?
        get() = SdkUtils.getPreference(context, KEY_USER_ENDPOINT, null)
        set(value) {
            SdkUtils.setPreference(KEY_USER_ENDPOINT, value, context)
        }

    var creativeStudioEndpoint: String?
        get() = SdkUtils.getPreference(context, KEY_CREATIVE_STUDIO_ENDPOINT, null)
        set(value) {
            SdkUtils.setPreference(KEY_CREATIVE_STUDIO_ENDPOINT, value, context)
        }

    /**
     * Reads false until something stores true.
     */
    var isAiqGeofencingCapable: Boolean
        get() = SdkUtils.getPreference(context, KEY_AIQ_GEOFENCING_CAPABLE, false)
        set(value) {
            SdkUtils.setPreference(KEY_AIQ_GEOFENCING_CAPABLE, value, context)
        }

    /**
     * Like aiqSdkSubVersion below, this reads "" until set.
     */
    var aiqSdkSubType: String
        get() = SdkUtils.getPreference(context, SDK_SUB_TYPE, "")
        set(value) {
            SdkUtils.setPreference(SDK_SUB_TYPE, value, context)
        }
    var aiqSdkSubVersion: String
        get() = SdkUtils.getPreference(context, SDK_SUB_VERSION, "")
        set(value) {
            SdkUtils.setPreference(SDK_SUB_VERSION, value, context)
        }

    /**
     * Delegates to SdkUtils.clear with this context, which decides what gets removed; later reads
     * then fall back to the defaults above for any cleared key.
     */
    fun clear() {
        SdkUtils.clear(context)
    }

}
