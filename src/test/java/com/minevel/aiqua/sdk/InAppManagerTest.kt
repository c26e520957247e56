package com.minevel.aiqua.sdk

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import com.minevel.aiqua.sdk.db.logged_event.LoggedEventAdapter
import com.minevel.aiqua.sdk.inapp.ui.FloatingView
import com.minevel.aiqua.sdk.repo.PreferenceRepository
import com.quantumgraph.qg.R
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InAppManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = InAppManager(app, LoggedEventAdapter.getInstance(app), PreferenceRepository(app))
        .also { app.registerActivityLifecycleCallbacks(it) }
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val now = System.currentTimeMillis()
    private val image = File(app.cacheDir, "card.png").also { file ->
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.toURI().toString()

    private fun campaign(id: Long, type: Int = 1) = JSONObject().put("notificationId", id).put("messageNo", 1)
        .put("typeCode", type).put("endTime", now / 1000 + 3600).put("imageUrl", image)
        .put("triggerCondition", JSONObject().put("event", "buy"))

    private fun update(vararg campaigns: JSONObject) = manager.updateCampaigns(JSONObject().put("inapp",
        JSONObject().put("entries", JSONArray(campaigns.map { JSONObject().put("campaign", it) }))))

    private fun container() = controller.get().findViewById<ViewGroup>(android.R.id.content)!!
        .findViewById<InAppContainerView>(R.id.inapp_container)

    private fun events() = LoggedEventAdapter.getInstance(app).findEventsSince(0).map { it.name }

    private fun history(vararg displays: Long) = campaign(1).put("displayHistory", JSONArray(displays)).put("shown", true)

    /** Whether campaign 1 as fetched, over its stored history, matches the event. */
    private fun matches(json: JSONObject, history: JSONObject? = null, event: String = "buy", params: String? = null): Boolean {
        saveString("campaignIdentifier", JSONArray(listOfNotNull(history)).toString(), app)
        update(json)
        return manager.onEventTriggered(event, params?.let { JSONObject(it) })
    }

    @Test
    fun showsACampaignOverTheContentAndClosesIt() {
        update(campaign(7))
        assertTrue(manager.onEventTriggered("buy", null))
        shadowOf(getMainLooper()).idle()
        val view = container()!!.getChildAt(0) as FloatingView
        assertTrue("qg_inapp_displayed" in events())
        view.getChildAt(0).performClick()
        assertNull(container())
        assertTrue("qg_inapp_closed" in events())
    }

    @Test
    fun postsTheFirstExitPushOnce() {
        PreferenceRepository(app).firstExitPush = """{"notificationId":5,"title":"Hi","message":"Back soon"}"""
        controller.pause().stop()
        val deadline = now + 10_000
        while (NotificationStore.loadNotificationArray(app).length() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("Hi", notifications.getNotification(5).extras.getString("android.title"))
        PreferenceRepository(app).firstExitPush = """{"notificationId":6}"""
        controller.start().resume().pause().stop()
        // Work runs in order: once this one is posted, any the second stop had enqueued would be too.
        NotificationJobIntentService.enqueueWork(app, Intent().setAction("QG").putExtra("message", """{"notificationId":7}"""))
        while (notifications.size() < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(2, notifications.size())
        assertNull(notifications.getNotification(6))
    }

    @Test
    fun eachRuleCanTurnAMatchAway() {
        assertTrue(matches(campaign(1)))
        assertFalse(matches(campaign(1).put("startTime", now / 1000 + 60)))
        assertFalse(matches(campaign(1).put("showOnce", true), history(1000)))
        assertFalse(matches(campaign(1), history().put("closePermanent", true)))
        assertFalse(matches(campaign(1).put("maxNumTimesToShow", 1), history(1000)))
        assertFalse(matches(campaign(1).put("msgIntervalMinutes", 10), history(now - 60_000)))
        assertFalse(matches(campaign(1).put("totalCap", 1).put("cycle", 1), history(now)))
        assertTrue(matches(campaign(1).put("totalCap", 1).put("cycle", 1), history(now - 3 * 86_400_000)))
        assertFalse(matches(campaign(1), event = "view"))
        val trigger = JSONObject("""{"event":"buy","operator":"and","params":[{"key":"price","operator":">","value":100},
            {"key":"city","operator":"==","value":"NY"}]}""")
        val both = campaign(1).put("triggerCondition", trigger)
        assertTrue(matches(both, params = """{"price":150,"city":"NY"}"""))
        assertFalse(matches(both, params = """{"price":50,"city":"NY"}"""))
        assertFalse(matches(both))
        val either = campaign(1).put("triggerCondition", trigger.put("operator", "OR"))
        assertTrue(matches(either, params = """{"price":50,"city":"NY"}"""))
        assertFalse(matches(either, params = """{"price":50,"city":"LA"}"""))
        val precondition = campaign(1).put("precondition", JSONObject(
            """{"window":{"millis":60000},"event":"view","params":[{"key":"page","operator":"==","value":"home"}]}"""))
        assertFalse(matches(precondition))
        EventLogger.getInstance(app).logEvent("view", JSONObject().put("page", "home"))
        assertTrue(matches(precondition))
    }

    @Test
    fun aStoredLargerMessageNoWinsElseHistoryCarriesOver() {
        val stored = history(1000).put("messageNo", 3)
        assertFalse(matches(campaign(1).put("messageNo", 2), stored))
        assertEquals("[]", PreferenceRepository(app).campaignIdentifier)
        matches(campaign(1).put("messageNo", 3), stored)
        val saved = JSONArray(PreferenceRepository(app).campaignIdentifier).getJSONObject(0)
        assertEquals("[1000]", saved.getJSONArray("displayHistory").toString())
        assertTrue(saved.getBoolean("shown"))
    }

    @Test
    fun unknownTypeAndCreativeStudioWithoutEndpointFail() {
        update(campaign(1, 9), campaign(2, 6).put("triggerCondition", JSONObject().put("event", "cs"))
            .put("cStudioPayload", JSONObject().put("id", "c1").put("version", "1")))
        manager.onEventTriggered("buy", null)
        shadowOf(getMainLooper()).idle()
        assertEquals(1, PreferenceRepository(app).errors)
        manager.onEventTriggered("cs", null)
        shadowOf(getMainLooper()).idle()
        assertTrue("qg_inapp_failed" in events())
        assertEquals(1, PreferenceRepository(app).errors)
        assertNull(container())
    }
}
