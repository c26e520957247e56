package example

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup.LayoutParams
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Network
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache
import com.minevel.aideal.AiDealCacheStorage
import com.minevel.aideal.Attributes
import com.minevel.aideal.BadgePositionOverride
import com.minevel.aideal.BehaviorDetector
import com.minevel.aideal.BehaviorLogger
import com.minevel.aideal.PageType
import com.minevel.aideal.RequestManager
import com.minevel.aideal.RollbarExceptionHandler
import com.minevel.aideal.SocketClient
import com.minevel.aideal.model.CampaignAttributes
import com.minevel.aideal.model.InitData
import io.socket.client.IO
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * AiDeal: a SocketClient built from an API key talking to the socket server stand-in
 * (stubs/aideal-server, started by example/run on 127.0.0.1:$AIDEAL_PORT), the scrolls of a RecyclerView
 * under BehaviorDetector, and a crash reported by RollbarExceptionHandler through a started Volley queue
 * to the Rollbar stand-in in the same server.
 */
@RunWith(RobolectricTestRunner::class)
class AiDealExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val port = (System.getenv("AIDEAL_PORT") ?: "37610").toInt()
        // The host's part: socket.io-client's own defaults point the host SocketClient names at the stand-in.
        val okHttp = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url()
            chain.proceed(if (url.host() != "socket-host.example") chain.request() else chain.request().newBuilder()
                .url(url.newBuilder().scheme("http").host("127.0.0.1").port(port).build()).build())
        }.build()
        IO.setDefaultOkHttpCallFactory(okHttp)
        IO.setDefaultOkHttpWebSocketFactory(okHttp)
        val client = SocketClient("example-key")
        var campaign: CampaignAttributes? = null
        val connected = CountDownLatch(1)
        val replied = CountDownLatch(1)
        val received = CountDownLatch(1)
        val listener = object : SocketClient.Listener {
            override fun onConnect() = connected.countDown()
            override fun onReply(reply: JSONObject) {
                println("aideal: server acked init with $reply")
                replied.countDown()
            }
            override fun onReceive(attributes: CampaignAttributes) {
                println("aideal: server sent $attributes, badge at ${BadgePositionOverride.fromString(attributes.badgePosition ?: "")}")
                campaign = attributes
                received.countDown()
            }
        }
        client.connect(listener)
        client.listenEvents(listener)
        println("aideal: connected: ${connected.await(20, SECONDS)}")

        val attributes = Attributes.Builder().pageType(PageType.ITEM).loggedIn(true).itemPrice(19.9f).build()
        println("aideal: conversion sent before init, held until the ack")
        client.sendConversionData(JSONObject().put("orderId", "order-1").put("total", 19.9))
        client.sendInit(InitData("uuid-1", "usid-1", attributes), listener)
        println("aideal: init acked: ${replied.await(10, SECONDS)}, campaign received: ${received.await(10, SECONDS)}")
        // The stand-in computes the campaign id from the ids sent and the badge position from the page type.
        val expected = CampaignAttributes("campaign-uuid-1-usid-1", BadgePositionOverride.TopRight.toString())
        println("aideal: campaign parsed matches the init sent: ${campaign == expected}")

        val recycler = RecyclerView(app)
        repeat(10) { recycler.addView(View(app), LayoutParams(LayoutParams.MATCH_PARENT, 200)) }
        val detector = BehaviorDetector(app, BehaviorLogger(client))
        detector.setScrollableView(recycler)
        println("aideal: layout (its scroll callback is dropped), then two scrolls sent as user_behavior")
        recycler.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(600, EXACTLY))
        recycler.layout(0, 0, 1080, 600)
        recycler.scrollBy(0, 300)
        recycler.scrollBy(0, 200)
        detector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
        detector.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 50f, 50f, 0))
        client.disconnect()

        app.getSharedPreferences(AiDealCacheStorage.PREFERENCES, 0).edit()
            .putString("aiDealUuid", "uuid-1").putString("aiDealUsid", "usid-1").commit()
        // The host's part: the stack's UrlRewriter points Rollbar at the stand-in; the handler's URL stays.
        val network = BasicNetwork(HurlStack { it.replaceFirst("https://api.rollbar.com", "http://127.0.0.1:$port") })
        val queue = RequestQueue(NoCache(), Network { request ->
            network.performRequest(request).also { println("aideal: Rollbar stand-in answered ${it.statusCode} ${String(it.data)}") }
        })
        val finished = CountDownLatch(1)
        queue.addRequestFinishedListener<Any> { finished.countDown() }
        queue.start()
        val original = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e -> println("aideal: previous handler got $e from thread ${t.name}") }
        Thread.setDefaultUncaughtExceptionHandler(
            RollbarExceptionHandler(app, "example-key", AiDealCacheStorage(app), RequestManager(queue)))
        // A BehaviorDetector built on a thread without a Looper crashes inside com.minevel.aideal.
        Thread({ BehaviorDetector(app, BehaviorLogger(client)) }, "crashing").apply { start(); join(10_000) }
        Thread.setDefaultUncaughtExceptionHandler(original)
        // Volley delivers the answer, and the handler logs it, on the main looper that this thread runs.
        repeat(200) {
            if (finished.count > 0) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        println("aideal: report finished: ${finished.count == 0L}")
        queue.stop()
    }
}
