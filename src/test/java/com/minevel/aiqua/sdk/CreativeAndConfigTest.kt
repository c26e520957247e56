/*
 * Checks that StandardCreative and RemoteConfig read the fields present in their JSON and fill
 * every missing one with a default.
 */
package com.minevel.aiqua.sdk

import com.minevel.aiqua.sdk.remoteconfig.Endpoints
import com.minevel.aiqua.sdk.remoteconfig.RemoteConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CreativeAndConfigTest {
    @Test
    fun readsCreativeWithDefaults() {
        // The JSON keys resize_image and isCompatibleNetworkType feed resizeImage and
        // compatibleNetworkType; the missing message, image, actions and payload fall back to
        // "Empty message", "", null and null.
        val c = StandardCreative(JSONObject("""{"title":"T","notificationId":7,"resize_image":false,"isCompatibleNetworkType":false}"""))
        assertEquals(listOf("T", "Empty message", "", 7L, false, false, null, null),
            listOf(c.title, c.message, c.imageUrl, c.notificationId, c.resizeImage, c.compatibleNetworkType, c.actions, c.qgPayload))
        // An empty object gives "Empty title", id -1 and true for both flags.
        val d = StandardCreative(JSONObject())
        assertEquals(listOf("Empty title", -1L, true, true), listOf(d.title, d.notificationId, d.resizeImage, d.compatibleNetworkType))
    }

    @Test
    fun readsRemoteConfigWithDefaults() {
        assertEquals(RemoteConfig(), RemoteConfig.fromJson("{}"))
        // An explicit JSON null for the user endpoint stays null.
        assertEquals(RemoteConfig(true, 60, 3, Endpoints(cstudio = "https://cs", user = null)),
            RemoteConfig.fromJson("""{"enablePushBooster":true,"pbFetchInterval":60,"pbMaxCampaigns":3,"endpoints":{"cstudio":"https://cs","user":null}}"""))
    }
}
