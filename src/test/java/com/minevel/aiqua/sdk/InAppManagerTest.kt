/*
 * Drives InAppManager with the real LoggedEventAdapter and PreferenceRepository inside
 * Robolectric. The manager is registered for lifecycle callbacks before one Activity is set up, so
 * it can attach its InAppContainerView to that activity's content view. Campaigns arrive as an
 * inapp/entries/campaign JSON, and events are fired through onEventTriggered. The main looper is
 * then idled so posted or delayed displays run. Results are read from the container's views, the
 * logged qg_inapp_* events, the notification shadow and the stored campaignIdentifier.
 */
package com.minevel.aiqua.sdk

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.ImageView
import androidx.core.app.JobIntentService
import com.minevel.aiqua.sdk.db.logged_event.LoggedEventAdapter
import com.minevel.aiqua.sdk.inapp.ui.BadgeView
import com.minevel.aiqua.sdk.inapp.ui.CStudioView
import com.minevel.aiqua.sdk.inapp.ui.CompactView
import com.minevel.aiqua.sdk.inapp.ui.FloatingView
import com.minevel.aiqua.sdk.repo.PreferenceRepository
import com.quantumgraph.qg.R
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Kept at file level because enqueueWork builds Drain through its no-argument constructor, so this
 * queue is the only way back to the test thread.
 */
private val drained = LinkedBlockingQueue<Intent>()

/** Work that runs after all the work enqueued before it, as the work runs in order. */
class Drain : JobIntentService() {
    override fun onHandleWork(intent: Intent) = drained.put(intent)
}

@RunWith(RobolectricTestRunner::class)
class InAppManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Properties initialise in order, so the callbacks are registered before the activity below is
     * created and resumed.
     */
    private val manager = InAppManager(app, LoggedEventAdapter.getInstance(app), PreferenceRepository(app))
        .also { app.registerActivityLifecycleCallbacks(it) }
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    /**
     * In milliseconds, while startTime and endTime are written in seconds (now / 1000), and
     * display times in milliseconds.
     */
    private val now = System.currentTimeMillis()
    /**
     * A 4x4 PNG on disk, so every campaign's imageUrl loads without a network.
     */
    private val image = File(app.cacheDir, "card.png").also { file ->
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.toURI().toString()

    /**
     * Defaults: type 1, messageNo 1, ends one hour after now, triggered by "buy"; typeCode decides
     * the view, as 1 for FloatingView, 3 for BadgeView, 5 for CompactView and 6 for CStudioView.
     */
    private fun campaign(id: Long, type: Int = 1) = JSONObject().put("notificationId", id).put("messageNo", 1)
        .put("typeCode", type).put("endTime", now / 1000 + 3600).put("imageUrl", image)
        .put("triggerCondition", JSONObject().put("event", "buy"))

    private fun update(vararg campaigns: JSONObject) = manager.updateCampaigns(JSONObject().put("inapp",
        JSONObject().put("entries", JSONArray(campaigns.map { JSONObject().put("campaign", it) }))))

    /**
     * Null once nothing is attached, as after a close.
     */
    private fun container() = controller.get().findViewById<ViewGroup>(android.R.id.content)!!
        .findViewById<InAppContainerView>(R.id.inapp_container)

    /** The notificationIds of the events logged under the name. */
    private fun logged(name: String) = LoggedEventAdapter.getInstance(app).findEventsSince(0)
        .filter { it.name == name }.map { it.params!!.getLong("notificationId") }

    private fun drainWork() {
        // The JobIntentService below runs work on one thread in enqueue order, so Drain's intent
        // coming back means all earlier work has run; the wait is capped at 60 seconds.
        JobIntentService.enqueueWork(app, Drain::class.java, 0, Intent())
        assertNotNull(drained.poll(60, TimeUnit.SECONDS))
    }

    /**
     * A stored entry for campaign 1, with the given display times and shown set.
     */
    private fun history(vararg displays: Long) = campaign(1).put("displayHistory", JSONArray(displays)).put("shown", true)

    /** Whether campaign 1 as fetched, over its stored history, matches the event. */
    private fun matches(json: JSONObject, history: JSONObject? = null, event: String = "buy", params: String? = null): Boolean {
        // Replaces the stored identifiers before the update, so the update merges with exactly
        // this history; without one, "[]" is stored.
        saveString("campaignIdentifier", JSONArray(listOfNotNull(history)).toString(), app)
        update(json)
        return manager.onEventTriggered(event, params?.let { JSONObject(it) })
    }

    @Test
    fun showsACampaignWithItsPreloadedMediaAndClosesIt() {
        val requests = mutableListOf<String>()
        // Port 0 picks a free port; every path is answered with the PNG and recorded, so the test
        // can count media fetches.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            synchronized(requests) { requests += exchange.requestURI.path }
            val body = File(app.cacheDir, "card.png").readBytes()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val media = JSONObject().put("type", "Image").put("url", "http://127.0.0.1:${server.address.port}/media.png")
            update(campaign(7).put("content", JSONObject().put("media", JSONObject().put("body", JSONObject().put("item", media)))))
            assertTrue(manager.onEventTriggered("buy", null))
            shadowOf(getMainLooper()).idle()
            val view = container()!!.getChildAt(0) as FloatingView
            // One qg_inapp_displayed event for campaign 7 once the idle has let the view attach.
            assertEquals(listOf(7L), logged("qg_inapp_displayed"))
            view.getChildAt(1).performClick()
            assertTrue(view.expanded)
            assertNotNull(((view.getChildAt(2) as ViewGroup).getChildAt(0) as ImageView).drawable)
            // Expanding made no new request: the media was fetched exactly once, before display.
            assertEquals(listOf("/media.png"), synchronized(requests) { requests.toList() })
            view.getChildAt(0).performClick()
            assertNull(container())
            assertEquals(listOf(7L), logged("qg_inapp_closed"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun showsTheLatestMatchAfterItsDelayHtmlUntilOpenedAndCreativeStudioOnceLoaded() {
        PreferenceRepository(app).creativeStudioEndpoint = "http://127.0.0.1/cs"
        val page = JSONObject("""{"media":{"body":{"item":{"type":"Html","url":"http://127.0.0.1/page.html"}}}}""")
        // Campaign 2 (badge, "buy", 2 s delay), 5 (badge, "sell", 1 s delay), 3 (compact HTML on
        // "page") and 4 (creative studio on "cs").
        update(campaign(2, 3).put("delayTime", 2),
            campaign(5, 3).put("delayTime", 1).put("triggerCondition", JSONObject().put("event", "sell")),
            campaign(3, 5).put("triggerCondition", JSONObject().put("event", "page")).put("content", page),
            campaign(4, 6).put("triggerCondition", JSONObject().put("event", "cs"))
                .put("cStudioPayload", JSONObject().put("id", "c1").put("version", "9")))
        val looper = shadowOf(getMainLooper())
        manager.onEventTriggered("sell", null)
        manager.onEventTriggered("buy", null)
        // After "sell" at 0 s and "buy", nothing is shown at 1.9 s even though campaign 5's 1 s
        // delay has passed; at 2.1 s the badge of campaign 2 appears, and 5 is never logged.
        looper.idleFor(Duration.ofMillis(1900))
        assertNull(container())
        looper.idleFor(Duration.ofMillis(200))
        assertTrue(container()!!.getChildAt(0) is BadgeView)
        manager.onEventTriggered("page", null)
        looper.idle()
        assertTrue(container()!!.getChildAt(0) is CompactView)
        // A second "page" trigger is refused while the compact HTML view is shown.
        assertFalse(manager.onEventTriggered("page", null))
        val failing = mock(WebResourceRequest::class.java).also { `when`(it.isForMainFrame).thenReturn(true) }
        // The first pass reports a main-frame error before the page finishes; the second loads
        // cleanly. Only one display of 4 is logged below.
        for (loads in listOf(false, true)) {
            manager.onEventTriggered("cs", null)
            looper.idle()
            val studio = container()!!.getChildAt(0) as CStudioView
            val web = shadowOf(studio)
            assertEquals("http://127.0.0.1/cs?id=c1&version=9", web.lastLoadedUrl)
            if (!loads) web.webViewClient.onReceivedError(studio, failing, mock(WebResourceError::class.java))
            web.webViewClient.onPageFinished(studio, web.lastLoadedUrl)
        }
        assertEquals(listOf(2L, 3L, 4L), logged("qg_inapp_displayed"))
    }

    @Test
    fun postsTheFirstExitPushOnce() {
        PreferenceRepository(app).firstExitPush = JSONObject().put("notificationId", 5).put("title", "Hi")
            .put("channelId", "offers").put("imageUrl", image).put("bigImageUrl", image).put("deepLink", "shop://cart").toString()
        // Sending the app to the background is what posts the stored first exit push.
        controller.pause().stop()
        drainWork()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val posted = notifications.getNotification(5)
        assertEquals(listOf("Hi", "offers", "shop://cart"), listOf(posted.extras.getString(Notification.EXTRA_TITLE),
            posted.channelId, shadowOf(posted.contentIntent).savedIntent.dataString))
        // Both the large icon and the big picture come from the local image URL.
        assertNotNull(posted.getLargeIcon())
        assertNotNull(posted.extras.get(Notification.EXTRA_PICTURE))
        assertEquals(5L, NotificationStore.loadNotificationArray(app).getJSONObject(0).getLong("notificationId"))
        PreferenceRepository(app).firstExitPush = """{"notificationId":6}"""
        // A second trip to the background with a new payload posts nothing more.
        controller.restart().resume().pause().stop()
        drainWork()
        assertEquals(1, notifications.size())
    }

    @Test
    fun eachRuleCanTurnAMatchAway() {
        assertTrue(matches(campaign(1)))
        assertFalse(matches(campaign(1).put("startTime", now / 1000 + 60)))
        assertFalse(matches(campaign(1).put("showOnce", true), history(1000)))
        assertFalse(matches(campaign(1), history().put("closePermanent", true)))
        assertFalse(matches(campaign(1).put("maxNumTimesToShow", 1), history(1000)))
        // A display one minute ago is within the 10-minute interval.
        assertFalse(matches(campaign(1).put("msgIntervalMinutes", 10), history(now - 60_000)))
        // A display now counts against the cap of 1 within the cycle, while one three days back,
        // at 3 * 86,400,000 ms, does not.
        assertFalse(matches(campaign(1).put("totalCap", 1).put("cycle", 1), history(now)))
        assertTrue(matches(campaign(1).put("totalCap", 1).put("cycle", 1), history(now - 3 * 86_400_000)))
        assertFalse(matches(campaign(1), event = "view"))
        val trigger = JSONObject("""{"event":"buy","operator":"and","params":[{"key":"price","operator":">=","value":100},
            {"key":"city","operator":"==","value":"NY"}]}""")
        val both = campaign(1).put("triggerCondition", trigger)
        assertTrue(matches(both, params = """{"price":100,"city":"NY"}"""))
        assertFalse(matches(both, params = """{"price":50,"city":"NY"}"""))
        // With no params, the "and" condition fails.
        assertFalse(matches(both))
        // "OR" is accepted in upper case, so one matching param is enough.
        val either = campaign(1).put("triggerCondition", trigger.put("operator", "OR"))
        assertTrue(matches(either, params = """{"price":50,"city":"NY"}"""))
        assertFalse(matches(either, params = """{"price":50,"city":"LA"}"""))
        val precondition = campaign(1).put("precondition", JSONObject(
            """{"window":{"millis":60000},"event":"view","params":[{"key":"page","operator":"==","value":"home"}]}"""))
        assertFalse(matches(precondition))
        // The precondition needs a logged "view" with page "home" within its 60,000 ms window;
        // logging one makes the same campaign match.
        EventLogger.getInstance(app).logEvent("view", JSONObject().put("page", "home"))
        assertTrue(matches(precondition))
    }

    @Test
    fun aStoredLargerMessageNoWinsElseHistoryCarriesOverAndABadImageDropsOnlyItsCampaign() {
        val stored = history(1000).put("messageNo", 3)
        // The stored messageNo 3 is larger than the fetched 2: no match, and the stored
        // identifiers end up as "[]".
        assertFalse(matches(campaign(1).put("messageNo", 2), stored))
        assertEquals("[]", PreferenceRepository(app).campaignIdentifier)
        // With an equal messageNo, the display history and the shown flag carry over into the
        // saved entry.
        matches(campaign(1).put("messageNo", 3), stored)
        val saved = JSONArray(PreferenceRepository(app).campaignIdentifier).getJSONObject(0)
        assertEquals("[1000]", saved.getJSONArray("displayHistory").toString())
        assertTrue(saved.getBoolean("shown"))
        // Campaign 5's image file does not exist, so only 5 is dropped and 6 is still saved.
        update(campaign(5).put("imageUrl", File(app.cacheDir, "none.png").toURI().toString()), campaign(6))
        JSONArray(PreferenceRepository(app).campaignIdentifier).run {
            assertEquals(listOf(1, 6), listOf(length(), getJSONObject(0).getInt("notificationId")))
        }
    }

    @Test
    fun unknownTypeAndCreativeStudioWithoutEndpointFail() {
        update(campaign(1, 9), campaign(2, 6).put("triggerCondition", JSONObject().put("event", "cs"))
            .put("cStudioPayload", JSONObject().put("id", "c1").put("version", "1")))
        manager.onEventTriggered("buy", null)
        shadowOf(getMainLooper()).idle()
        // The unknown type 9 raises the error count to 1.
        assertEquals(1, PreferenceRepository(app).errors)
        manager.onEventTriggered("cs", null)
        shadowOf(getMainLooper()).idle()
        // With no creative studio endpoint set, campaign 2 is logged as failed, the error count
        // stays 1 and nothing is shown.
        assertEquals(listOf(2L), logged("qg_inapp_failed"))
        assertEquals(1, PreferenceRepository(app).errors)
        assertNull(container())
    }
}
