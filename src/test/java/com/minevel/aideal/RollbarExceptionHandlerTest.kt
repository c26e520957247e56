/*
 * Checks that the uncaught-exception handler sends one Rollbar item, and only for a throwable
 * whose stack trace names the package. It also checks that every throwable is passed on to the
 * handler that was the default when it was built.
 */
package com.minevel.aideal

import android.util.Log
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockingDetails
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RollbarExceptionHandlerTest {
    @Test
    fun reportsOnlyCrashesNamingThePackageAndPassesAllOn() {
        val app = RuntimeEnvironment.getApplication()
        // The stored uuid and usid are expected later in the item's custom object.
        app.getSharedPreferences(AiDealCacheStorage.PREFERENCES, 0).edit().putString("aiDealUuid", "u1")
            .putString("aiDealUsid", "s1").commit()
        // The mocked queue records the request instead of sending it.
        val queue = mock(RequestQueue::class.java)
        val passedOn = mutableListOf<Throwable>()
        val original = Thread.getDefaultUncaughtExceptionHandler()
        // Installed before the handler is built; the assertions show that the handler passes each
        // throwable on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
        val handler = RollbarExceptionHandler(app, "key", AiDealCacheStorage(app), RequestManager(queue))
        Thread.setDefaultUncaughtExceptionHandler(handler)
        // This trace names the package through this test's frames; the other has no frames.
        val ours = IllegalStateException("ours")
        val other = IllegalStateException("other").apply { stackTrace = arrayOf() }
        try {
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), ours)
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), other)
        } finally {
            // Restores the process-wide default so that other tests keep their own handler.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
        assertEquals(listOf(ours, other), passedOn)
        // Exactly one request was queued, the one for ours.
        val request = mockingDetails(queue).invocations.single().arguments[0] as JsonObjectRequest
        val body = JSONObject(String(request.body)).getJSONObject("data").getJSONObject("body")
        assertEquals("https://api.rollbar.com/api/1/item/", request.url)
        // The item's message body is the full stack trace text of ours.
        assertEquals(Log.getStackTraceString(ours), body.getJSONObject("message").getString("body"))
        assertEquals("error android java", listOf("level", "platform", "language").joinToString(" ") { body.getString(it) })
        assertEquals(app.packageName, body.getJSONObject("client").getString("identifier"))
        assertEquals("""{"apikey":"key","uuid":"u1","usid":"s1"}""", body.getJSONObject("custom").toString())
    }
}
