/*
 * Drives the AiQUA in-app SDK inside a Robolectric activity against a local HTTP server that
 * serves three generated PNGs and an HTML page for any other path. It stores six campaigns through
 * updateCampaigns, then fires events through trigger, which runs the main looper and reports
 * through shown the class of the view in the in-app container; close taps a card and then
 * dismisses it. The studio campaign's WebView is driven by hand. Last, a first exit push is stored
 * and the activity stopped, and the test polls the stored notifications before printing what was
 * posted.
 */
package example

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import android.webkit.WebView
import com.minevel.aiqua.sdk.InAppManager
import com.minevel.aiqua.sdk.SdkUtils
import com.minevel.aiqua.sdk.db.logged_event.LoggedEventAdapter
import com.minevel.aiqua.sdk.inapp.ui.CardView
import com.minevel.aiqua.sdk.repo.PreferenceRepository
import com.quantumgraph.qg.R
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The AiQUA in-app campaigns and first exit push, with Robolectric as the Android host and a small
 * HTTP server on 127.0.0.1 serving the campaigns' images.
 */
@RunWith(RobolectricTestRunner::class)
class AiQuaInAppExample {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildActivity(Activity::class.java)
    private val looper = shadowOf(getMainLooper())

    /**
     * Encodes a width-by-height bitmap filled with one colour as PNG bytes, so each image URL has
     * a real, decodable body of a known size, for example 64 by 32 for the card.
     */
    private fun png(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff3366cc.toInt()) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Names the in-app container's first child by its simple class, or reports nothing shown when
     * the container is absent; it throws if the content view itself is missing.
     */
    private fun shown(): String {
        val container = controller.get().findViewById<ViewGroup>(android.R.id.content)!!
            .findViewById<ViewGroup>(R.id.inapp_container) ?: return "nothing shown"
        return "shown: " + container.getChildAt(0).javaClass.simpleName
    }

    /**
     * Fires one event, advances the main looper clock by wait (zero by default), then prints
     * whether the manager matched it and what is on screen.
     */
    private fun trigger(manager: InAppManager, event: String, params: JSONObject?, wait: Duration = Duration.ZERO) {
        val matched = manager.onEventTriggered(event, params)
        looper.idleFor(wait)
        println("event $event $params -> matched $matched, ${shown()}")
    }

    /**
     * Throws unless a container is showing with a CardView as its first child, so call it only
     * while a card is on screen; child 1 is clicked before child 0.
     */
    private fun close() {
        val card = controller.get().findViewById<ViewGroup>(R.id.inapp_container)!!.getChildAt(0) as CardView
        card.getChildAt(1).performClick()
        println("  tapped the card: expanded ${card.expanded}")
        card.getChildAt(0).performClick()
        println("  closed: ${shown()}")
    }

    @Test
    fun run() {
        // Port 0 lets the system pick a free port and backlog 0 takes the default; the port
        // actually bound is read back into base.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val images = mapOf("/card.png" to png(64, 32), "/media.png" to png(32, 32), "/push.png" to png(48, 48))
        // Serves the three PNGs by exact path; every other path, including page.html and anything
        // under the studio endpoint, gets a small HTML page with status 200.
        server.createContext("/") { exchange ->
            val body = images[exchange.requestURI.path] ?: "<html><body>page</body></html>".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            val manager = InAppManager.getOrCreate(app)
            controller.setup()
            PreferenceRepository(app).creativeStudioEndpoint = "$base/cstudio"
            // Epoch seconds one hour ahead: at now = 1,000,000 s, end = 1,003,600; campaign 106's
            // startTime, end - 7200 = 996,400, is an hour in the past.
            val end = System.currentTimeMillis() / 1000 + 3600
            // Builds the fields all six campaigns share, with a trigger holding only the event
            // name unless a campaign later overwrites triggerCondition.
            fun campaign(id: Long, type: Int, event: String) = JSONObject().put("notificationId", id).put("messageNo", 1)
                .put("typeCode", type).put("endTime", end).put("imageUrl", "$base/card.png").put("logReceived", true)
                .put("triggerCondition", JSONObject().put("event", event))
            val media = JSONObject().put("media", JSONObject()
                .put("body", JSONObject().put("item", JSONObject().put("type", "Image").put("url", "$base/media.png"))))
            val page = JSONObject().put("media", JSONObject()
                .put("body", JSONObject().put("item", JSONObject().put("type", "Html").put("url", "$base/page.html"))))
            // Type codes 1, 3, 5, 6, 0 and 4, each bound to its own event; put replaces a key, so
            // 101's second triggerCondition, price > 100, overrides the plain one.
            val campaigns = listOf(
                campaign(101, 1, "purchase").put("content", media).put("triggerCondition", JSONObject(
                    """{"event":"purchase","operator":"and","params":[{"key":"price","operator":">","value":100}]}""")),
                campaign(102, 3, "view_cart").put("delayTime", 2),
                campaign(103, 5, "open_page").put("content", page),
                campaign(104, 6, "studio").put("cStudioPayload", JSONObject().put("id", "c-1").put("version", "3")),
                campaign(105, 0, "control"),
                campaign(106, 4, "inbox").put("startTime", end - 7200)
            )
            manager.updateCampaigns(JSONObject().put("inapp", JSONObject()
                .put("entries", JSONArray(campaigns.map { JSONObject().put("campaign", it) }))))
            println("stored campaigns: " + JSONArray(PreferenceRepository(app).campaignIdentifier).length())
            println("stored inbox: " + JSONObject(SdkUtils.getPreference(app, "aiqInbox", "{}")).keys().asSequence().toList())

            // Against the price > 100 condition, 50 fails and 150 passes, so the two calls print
            // an unmatched and a matched purchase.
            trigger(manager, "purchase", JSONObject().put("price", 50))
            trigger(manager, "purchase", JSONObject().put("price", 150))
            close()
            // Campaign 102 carries delayTime 2; trigger waits zero here and the next line advances
            // the looper those 2 seconds before looking again.
            trigger(manager, "view_cart", null)
            looper.idleFor(Duration.ofSeconds(2))
            println("  after the 2 s delay: ${shown()}")
            controller.pause().resume()
            looper.idle()
            println("  after the activity paused and resumed: ${shown()}")
            close()
            trigger(manager, "open_page", null)
            close()
            trigger(manager, "open_page", null)
            trigger(manager, "control", null)
            trigger(manager, "studio", null)
            // The cast fails unless the studio campaign put a WebView first in the container.
            val studio = controller.get().findViewById<ViewGroup>(R.id.inapp_container)!!.getChildAt(0) as WebView
            val web = shadowOf(studio)
            println("  creative page: ${web.lastLoadedUrl}")
            // Robolectric's WebView loads nothing: here the host reports the page loaded, then the
            // creative calls its close().
            web.webViewClient.onPageFinished(studio, web.lastLoadedUrl)
            // getJavascriptInterface returns an untyped object, so the interface registered as
            // qgCreative has its close method looked up and called by reflection.
            web.getJavascriptInterface("qgCreative").let { it.javaClass.getMethod("close").invoke(it) }
            looper.idle()
            println("  creative closed: ${shown()}")
            // No stored campaign uses search, so this shows an event with no matching campaign.
            trigger(manager, "search", null)
            println("logged events:")
            LoggedEventAdapter.getInstance(app).findEventsSince(0).forEach { println("  ${it.name} ${it.params ?: ""}") }

            PreferenceRepository(app).firstExitPush = JSONObject().put("notificationId", 7).put("title", "Still there?")
                .put("message", "Your cart is waiting").put("subText", "Shop").put("channelId", "offers")
                .put("imageUrl", "$base/push.png").put("bigImageUrl", "$base/push.png").put("deepLink", "shop://cart").toString()
            controller.pause().stop()
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            // Polls every 20 ms, for up to 10 s, until the notificationStringArray preference
            // differs from its empty-array default.
            val deadline = System.currentTimeMillis() + 10_000
            fun stored() = SdkUtils.getPreference(app, "notificationStringArray", "[]")
            while (stored() == "[]" && System.currentTimeMillis() < deadline) Thread.sleep(20)
            notifications.allNotifications.forEach {
                val extras = it.extras
                println("first exit push: ${extras.getString(Notification.EXTRA_TITLE)} / ${extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                    " / ${extras.getCharSequence(Notification.EXTRA_SUB_TEXT)}, channel ${it.channelId}," +
                    " large icon ${it.getLargeIcon() != null}, big picture ${extras.containsKey(Notification.EXTRA_PICTURE)}," +
                    " opens ${it.contentIntent != null}")
            }
            println("stored notifications: " + stored())
            // A second foreground and background cycle; after 500 ms the count shows how many
            // notifications exist in total.
            controller.restart().resume().pause().stop()
            Thread.sleep(500)
            println("after a second stop: ${notifications.size()} notification(s)")
        } finally {
            // Stops the server even when a step throws; delay 0 closes it at once.
            server.stop(0)
        }
    }
}
