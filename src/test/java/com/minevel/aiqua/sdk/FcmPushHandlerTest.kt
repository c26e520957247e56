/*
 * Checks that FcmPushHandler turns FCM messages and new tokens into broadcasts limited to the
 * app's own package, but only after initialize has given it a context. It also checks that a token
 * is returned only when FirebaseInstanceId holds one and a sender id is passed.
 */
package com.minevel.aiqua.sdk

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.minevel.aiqua.sdk.push.fcm.FcmPushHandler
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FcmPushHandlerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val handler = FcmPushHandler()

    @Test
    fun broadcastsMessagesAndTokensOnceInitialized() {
        val message = RemoteMessage(mapOf("message" to "hi"))
        // Before initialize, both calls return false and send no broadcast.
        assertFalse(handler.handleRemoteMessage(message))
        assertFalse(handler.notifyNewToken("t"))
        handler.initialize(context)
        // initialize makes this instance the one getInstance returns.
        assertSame(handler, FcmPushHandler.getInstance())
        assertTrue(handler.handleRemoteMessage(message))
        // Anything other than a RemoteMessage is refused.
        assertFalse(handler.handleRemoteMessage("not a message"))
        assertTrue(handler.notifyNewToken("t"))
        // The first two broadcasts are, in order, the message and then the token.
        val (received, token) = shadowOf(context).broadcastIntents
        // The message data travels as a serializable HashMap under message_data, tagged with
        // push_service "Firebase".
        assertEquals(listOf("com.minevel.common.push.PushHandler_RECEIVE_MESSAGE", context.packageName, "Firebase", hashMapOf("message" to "hi")),
            listOf(received.action, received.`package`, received.getStringExtra("push_service"), received.getSerializableExtra("message_data")))
        assertEquals(listOf("com.minevel.common.push.PushHandler_DEVICE_TOKEN_UPDATED", context.packageName, "t"),
            listOf(token.action, token.`package`, token.getStringExtra("token")))
    }

    @Test
    fun getsTokenOnlyForSenderId() {
        FirebaseInstanceId.getInstance().setToken(null)
        assertNull(handler.getToken(mapOf("senderId" to "1")))
        FirebaseInstanceId.getInstance().setToken("tok")
        // Without parameters the result is null even though a token exists.
        assertNull(handler.getToken(null))
        assertEquals("tok", handler.getToken(mapOf("senderId" to "1")))
    }
}
