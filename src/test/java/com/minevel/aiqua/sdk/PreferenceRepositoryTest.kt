package com.minevel.aiqua.sdk

import com.minevel.aiqua.sdk.repo.PreferenceRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferenceRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun values(r: PreferenceRepository) = listOf(r.appId, r.errors, r.userIdCreateTime, r.profileAsString,
        r.userDetailsAsString, r.isFirstAppLaunch, r.isFirstLaunchInAppMatched, r.firstExitPush, r.campaignIdentifier,
        r.dbackEndpoint, r.personalizationEndpoint, r.recommendationEndpoint, r.userEndpoint, r.creativeStudioEndpoint,
        r.isAiqGeofencingCapable, r.aiqSdkSubType, r.aiqSdkSubVersion)

    @Test
    fun keepsEachSettingUntilCleared() {
        val defaults = listOf("", 0L, 0L, "{}", "{}", true, false, "", "", null, null, null, null, null, false, "", "")
        val repo = PreferenceRepository(context)
        assertEquals(defaults, values(repo))
        SdkUtils.setPreference(PreferenceRepository.APP_ID, "app", context)
        SdkUtils.setPreference(PreferenceRepository.CAMPAIGN_IDENTIFIER, "cid", context)
        repo.apply {
            errors = 2; userIdCreateTime = 3; profileAsString = "{\"p\":1}"; userDetailsAsString = "{\"u\":1}"
            isFirstAppLaunch = false; markFirstLaunchInAppMatched(); firstExitPush = "{}"; dbackEndpoint = "d"
            personalizationEndpoint = "p"; recommendationEndpoint = "r"; userEndpoint = "u"; creativeStudioEndpoint = "c"
            isAiqGeofencingCapable = true; aiqSdkSubType = "rn"; aiqSdkSubVersion = "1"
        }
        assertEquals(listOf("app", 2L, 3L, "{\"p\":1}", "{\"u\":1}", false, true, "{}", "cid", "d", "p", "r", "u", "c", true, "rn", "1"),
            values(PreferenceRepository(context)))
        repo.clear()
        assertEquals(defaults, values(repo))
    }
}
