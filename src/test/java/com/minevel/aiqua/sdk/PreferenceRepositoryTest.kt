/*
 * Checks that PreferenceRepository, the saveString helper, SdkUtils.setPreference and
 * NotificationStore all read and write one shared preference file, and that repo.clear empties all
 * of it.
 */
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

    @Test
    fun everySettingLandsInTheFileNotificationStoreOpens() {
        val repo = PreferenceRepository(context)
        saveString(PreferenceRepository.CAMPAIGN_IDENTIFIER, "[1]", context)
        repo.errors = 2
        SdkUtils.setPreference("notificationStringArray", "[3]", context)
        assertEquals("[1]", repo.campaignIdentifier)
        // The error count is stored as a Long under KEY_ERRORS.
        assertEquals(2L, SdkUtils.getPreference(context, PreferenceRepository.KEY_ERRORS, 0L))
        assertEquals("[3]", NotificationStore.loadNotificationArray(context).toString())
        repo.clear()
        // After clear, campaignIdentifier reads "" rather than "[]", errors reads 0, and the
        // notification array falls back to empty.
        assertEquals(listOf("", 0L, "[]"), listOf(repo.campaignIdentifier, repo.errors,
            NotificationStore.loadNotificationArray(context).toString()))
    }
}
