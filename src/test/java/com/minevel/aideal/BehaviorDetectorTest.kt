/*
 * Checks that BehaviorDetector logs taps and scrolls under the AIDGesture tag. It also checks that
 * one user_behavior scroll report per scrollable view reaches a mocked socket, carrying that
 * view's scroll range, width and offset.
 */
package com.minevel.aideal

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup.LayoutParams
import android.webkit.WebView
import android.widget.GridView
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import io.socket.client.Socket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockingDetails
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BehaviorDetectorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val socket = mock(Socket::class.java)
    private val detector = BehaviorDetector(context, BehaviorLogger(SocketClient(socket)))

    /**
     * Fixes the view at 300 by 400 pixels so that its width and range have known values.
     */
    private fun <V : View> laidOut(view: V) = view.apply {
        measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(400, EXACTLY))
        layout(0, 0, 300, 400)
    }
    private fun touch(action: Int, y: Float) =
        detector.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10f, y, 0))
    /**
     * The emit the socket should see: the event name, then a one-element array holding the scroll
     * report.
     */
    private fun scroll(range: Int, width: Int, offset: Int) =
        """user_behavior [{"type":"scroll","range":$range,"width":$width,"offset":$offset}]"""

    @Test
    fun reportsGesturesAndScrolls() {
        val recycler = RecyclerView(context)
        // The 900-pixel child inside the 400-pixel view gives the range of 900 expected below.
        recycler.addView(View(context), LayoutParams(LayoutParams.MATCH_PARENT, 900))
        detector.setScrollableView(laidOut(recycler))
        touch(MotionEvent.ACTION_DOWN, 10f)
        // A down and an up at the same spot are logged as a tap.
        touch(MotionEvent.ACTION_UP, 10f)
        touch(MotionEvent.ACTION_DOWN, 10f)
        // A 190-pixel move after the down is logged as a scroll.
        touch(MotionEvent.ACTION_MOVE, 200f)
        recycler.scrollBy(0, 100)
        // These two scrolls, 100 and 50 pixels, show up as one report with offset 150.
        recycler.scrollBy(0, 50)
        for (view in listOf(ListView(context), GridView(context), WebView(context))) {
            detector.setScrollableView(laidOut(view))
            // The empty ListView and GridView report their own 400-pixel height as the range, each
            // with offset 40.
            view.scrollTo(0, 40)
        }
        // Under Robolectric a WebView has no content and is not laid out: contentHeight and width are 0.
        assertEquals(listOf("tap on RecyclerView", "scroll on RecyclerView"),
            ShadowLog.getLogsForTag("AIDGesture").map { it.msg })
        assertEquals(listOf(scroll(900, 300, 150), scroll(400, 300, 40), scroll(400, 300, 40), scroll(0, 0, 40)),
            mockingDetails(socket).invocations.map { "${it.arguments[0]} ${(it.arguments[1] as Array<*>).single()}" })
    }
}
