/*
 * Checks that NotificationStore keeps pushes as one JSON array in preferences. The tests cover the
 * qgTimestamp added on store, removal by index, clearing, the limit of maxNumStoredNotifications,
 * the handling of expired entries, and the list of (id, value) tuples capped at ten.
 */
package com.minevel.aiqua.sdk

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val later = System.currentTimeMillis() + 60_000

    /**
     * Each entry expires one minute ahead unless an expiry is given; 0 is already past.
     */
    private fun store(vararg ids: Int, expiry: Long = later) =
        ids.forEach { NotificationStore.storeNotification(context, JSONObject().put("id", it).put("expiry", expiry)) }

    private fun ids() = NotificationStore.loadNotificationArray(context).let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("id") } }

    @Test
    fun storesRemovesAndClears() {
        store(1, 2)
        assertEquals(listOf(1, 2), ids())
        assertTrue(JSONArray(NotificationStore.getStoredNotificationJson(context)).getJSONObject(0).has("qgTimestamp"))
        NotificationStore.removeNotificationAt(context, 2)
        // Index 2 equals the length, and -1 is negative; both are out of range and change nothing.
        NotificationStore.removeNotificationAt(context, -1)
        assertEquals(listOf(1, 2), ids())
        NotificationStore.removeNotificationAt(context, 0)
        assertEquals(listOf(2), ids())
        NotificationStore.clearNotifications(context)
        assertEquals(listOf<Int>(), ids())
    }

    @Test
    fun keepsNewestAtCapAndDropsExpiredBelowIt() {
        SdkUtils.setPreference("maxNumStoredNotifications", 3L, context)
        store(1, 2, 3)
        store(4)
        store(5, expiry = 0)
        // At the cap of 3, storing 4 drops the oldest (1), and storing the expired 5 drops 2,
        // giving 3, 4, 5.
        assertEquals(listOf(3, 4, 5), ids())
        SdkUtils.setPreference("maxNumStoredNotifications", 10L, context)
        store(6)
        // Below the new cap of 10, storing 6 still removes the expired 5.
        assertEquals(listOf(3, 4, 6), ids())
        SdkUtils.setPreference("pushNotificationStorageEnabled", true, context)
        store(7, 8, expiry = 0)
        // With storage enabled, the expired 7 and 8 are kept.
        assertEquals(listOf(3, 4, 6, 7, 8), ids())
    }

    @Test
    fun keepsTenNewestTuples() {
        (1L..11L).forEach { NotificationStore.storeNotificationTuple(context, it, it * 10) }
        assertEquals(10, JSONArray(SdkUtils.getStringSetting(context, "notificationTupleArray", "[]")).length())
        // Eleven tuples (n, 10n) leave ten, so (1, 10) is gone; (11, 10) fails because both values
        // must match.
        assertEquals(listOf(false, true, true, false), listOf(1L to 10L, 2L to 20L, 11L to 110L, 11L to 10L)
            .map { NotificationStore.hasNotificationTuple(context, it.first, it.second) })
    }
}
