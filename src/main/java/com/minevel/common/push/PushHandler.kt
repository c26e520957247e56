package com.minevel.common.push

import android.content.Context

/**
 * A push service's handler: it turns the service's messages into data maps and fetches its token.
 */
interface PushHandler {
    fun initialize(context: Context)

    fun handleRemoteMessage(message: Any?): Boolean

    fun translateMessage(message: Any?): Map<String, String>?

    fun getToken(params: Map<String, String>?): String?

    enum class PushService {
        Firebase
    }
}
