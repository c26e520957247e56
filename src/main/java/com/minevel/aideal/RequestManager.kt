package com.minevel.aideal

import com.android.volley.Request
import com.android.volley.RequestQueue

internal class RequestManager(private val requestQueue: RequestQueue) {

    fun add(request: Request<*>) {
        requestQueue.add(request)
    }
}
