package com.minevel.aideal

import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

/**
 * Hears the gestures of both of BehaviorDetector's detectors and logs each one with the view it
 * was seen on.
 */
internal class BehaviorListener : GestureDetector.SimpleOnGestureListener(),
    ScaleGestureDetector.OnScaleGestureListener {

    private var view: View? = null

    fun setView(view: View?) {
        this.view = view
    }

    private fun report(gesture: String) {
        Log.d("AIDGesture", "$gesture on ${view?.javaClass?.simpleName}")
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        report("tap")
        return false
    }

    override fun onLongPress(e: MotionEvent) {
        report("long_press")
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        report("scroll")
        return false
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        report("fling")
        return false
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean = true

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        report("scale")
        return false
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
    }
}
