package com.minevel.aiqua.sdk.push.fcm

import com.google.firebase.messaging.RemoteMessage

/**
 * Turns a Firebase message into its data map; anything else gives null.
 */
internal class MessageTranslator {
    fun translate(message: Any?): Map<String, String>? = (message as? RemoteMessage)?.data
}
