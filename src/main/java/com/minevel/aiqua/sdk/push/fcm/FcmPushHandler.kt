/*
 * Bridges Firebase Cloud Messaging into the app's own broadcasts. initialize stores this handler
 * in a static slot, holds the context only weakly and creates a MessageTranslator. An incoming
 * message is translated into a string map and re-sent as a receive-message intent tagged with the
 * Firebase service name. A token change goes out the same way as a token-updated intent.
 * initialize must run before handleRemoteMessage or notifyNewToken, which return false while no
 * context is held, but getToken needs none of that state.
 */
package com.minevel.aiqua.sdk.push.fcm

import android.content.Context
import android.content.Intent
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.push.PushHandler
import com.google.firebase.iid.FirebaseInstanceId
import java.io.IOException
import java.io.Serializable
import java.lang.ref.WeakReference

class FcmPushHandler : PushHandler {

    companion object {
        /**
         * Null until initialize runs; a later initialize call replaces it with the newer handler.
         */
        private var instance: FcmPushHandler? = null

        @JvmStatic
        fun getInstance() = instance
    }

    /**
     * Weak so this handler does not keep the context alive; once it is collected, both broadcast
     * methods return false.
     */
    private var contextRef: WeakReference<Context>? = null

    private var messageTranslator: MessageTranslator? = null

    override fun initialize(context: Context) {
        Loggers.d("initialize")
        instance = this
        contextRef = WeakReference(context)
        messageTranslator = MessageTranslator()
    }

    override fun handleRemoteMessage(message: Any?): Boolean {
        val context = contextRef?.get()
        // Either one missing means initialize has not run or the context has been collected.
        if (context == null || messageTranslator == null) {
            Loggers.d("handle remote message but not ready: %s, %s", context, messageTranslator)
            return false
        }

        // A message the translator maps to null is reported as not handled, and nothing is
        // broadcast.
        val dataMap = translateMessage(message) ?: return false

        val iMsg = Intent("com.minevel.common.push.PushHandler_RECEIVE_MESSAGE")
        // setPackage limits delivery to receivers inside this app's own package.
        iMsg.setPackage(context.packageName)
        iMsg.putExtra(
            "push_service",
            PushHandler.PushService.Firebase.name
        )
        // putExtra needs a Serializable, so a HashMap is passed as is and any other Map is first
        // copied into a new HashMap.
        if (dataMap is HashMap<*, *>) {
            iMsg.putExtra("message_data", dataMap as Serializable)
        } else {
            iMsg.putExtra("message_data", HashMap(dataMap))
        }
        context.sendBroadcast(iMsg)
        return true
    }

    /**
     * Returns null while initialize has not yet created the translator.
     */
    override fun translateMessage(message: Any?): Map<String, String>? =
        messageTranslator?.translate(message)

    override fun getToken(params: Map<String, String>?): String? {
        val senderId = params?.get("senderId")
        // With null params or no "senderId" entry, no token is requested and null is returned.
        return if (senderId != null) {
            try {
                // This is a synchronous Firebase call; an IOException is logged and turned into a
                // null token.
                FirebaseInstanceId.getInstance().getToken(senderId, "FCM")
            } catch (e: IOException) {
                Loggers.d(e, "failed to get fcmId")
                null
            }
        } else {
            Loggers.d("invalid senderId")
            null
        }
    }

    /**
     * Needs only a live context, not the translator; a null token is forwarded in the intent
     * unchanged.
     */
    fun notifyNewToken(token: String?): Boolean {
        val context = contextRef?.get() ?: return false

        Loggers.d("onNewToken: %s", token)

        val iMsg = Intent("com.minevel.common.push.PushHandler_DEVICE_TOKEN_UPDATED")
        iMsg.setPackage(context.packageName)
        iMsg.putExtra(
            "push_service",
            PushHandler.PushService.Firebase.name
        )
        iMsg.putExtra("token", token)
        context.sendBroadcast(iMsg)
        return true
    }

}
