/*
 * Turns raw touches and scroll movement on a host screen into calls on a BehaviorLogger. Touch
 * events go to a gesture detector and a scale detector that share one BehaviorListener.
 * setScrollableView hands the view to that listener and attaches a scroll listener suited to the
 * view's type. Each scroll report passes a content or view height, the view width and the current
 * vertical offset.
 */
package com.minevel.aideal

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.GridView
import android.widget.ListView

import androidx.recyclerview.widget.RecyclerView

@SuppressLint("ClickableViewAccessibility")
internal class BehaviorDetector(
    context: Context,
    private val behaviorLogger: BehaviorLogger
) {

    private val aidGestureListener: BehaviorListener = BehaviorListener()
    private val scaleGestureDetector: ScaleGestureDetector = ScaleGestureDetector(context, aidGestureListener)
    private val gestureDetector: GestureDetector = GestureDetector(context, aidGestureListener)

    /**
     * Both detectors see every event and their boolean results are discarded, so callers get no
     * signal about whether a gesture was recognised.
     */
    fun onTouchEvent(ev: MotionEvent) {
        gestureDetector.onTouchEvent(ev)
        scaleGestureDetector.onTouchEvent(ev)
    }

    fun setScrollableView(scrollView: View?) {
        aidGestureListener.setView(scrollView)
        when {
            scrollView is RecyclerView -> {
                scrollView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    var firstScrolledEvent = true

                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        //do nothing
                    }

                    // The first callback after attaching is dropped and never logged; later ones
                    // report the total scroll range, the width and the offset.
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        if (firstScrolledEvent) {
                            firstScrolledEvent = false
                            return
                        }
                        behaviorLogger.scroll(
                            recyclerView.computeVerticalScrollRange(),
                            recyclerView.width,
                            recyclerView.computeVerticalScrollOffset()
                        )
                    }
                })
            }
            // Sits after the RecyclerView case and before the others, so below API 23 only a
            // RecyclerView gets a listener and any other view, or null, is left alone.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> {
                // setOnScrollChangeListener needs API 23
            }
            scrollView is WebView -> {
                scrollView.setOnScrollChangeListener { v, _, scrollY, _, _ ->
                    (v as WebView).let { view ->
                        behaviorLogger.scroll(view.contentHeight, view.width, scrollY)
                    }
                }
            }
            // ListView and GridView are AbsListView subclasses, so they must be tested before the
            // AbsListView branch. All three report the view's own height rather than its content
            // height.
            scrollView is ListView -> {
                scrollView.setOnScrollChangeListener { v, _, scrollY, _, _ ->
                    behaviorLogger.scroll(v.height, v.width, scrollY)
                }
            }
            scrollView is GridView -> {
                scrollView.setOnScrollChangeListener { v, _, scrollY, _, _ ->
                    behaviorLogger.scroll(v.height, v.width, scrollY)
                }
            }
            scrollView is AbsListView -> {
                scrollView.setOnScrollChangeListener { v, _, scrollY, _, _ ->
                    behaviorLogger.scroll(v.height, v.width, scrollY)
                }
            }
        }
    }
}
