/*
 * Plays Firebase's part for FcmPushHandler: builds a RemoteMessage carrying a JSON message and
 * source QG, calls handleRemoteMessage before and after initialize, translates the message, and
 * asks for a token without and then with a senderId once FirebaseInstanceId holds a token. It then
 * prints every broadcast intent the application sent, with action, target package and extras.
 */
package example

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.minevel.aiqua.sdk.push.fcm.FcmPushHandler
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's FCM service hands its messages and tokens to FcmPushHandler; here the example does Firebase's part.
 */
@RunWith(RobolectricTestRunner::class)
class AiQuaPushExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val handler = FcmPushHandler()
        val message = RemoteMessage(mapOf("message" to """{"title":"Hello","message":"From FCM"}""", "source" to "QG"))
        println("FCM: handleRemoteMessage before initialize -> " + handler.handleRemoteMessage(message))
        handler.initialize(app)
        println("FCM: handleRemoteMessage -> " + handler.handleRemoteMessage(message))
        println("FCM: translateMessage -> " + handler.translateMessage(message))
        // An empty map carries no senderId, printed for contrast with the call below once a token
        // is set.
        println("FCM: getToken without senderId -> " + handler.getToken(emptyMap()))
        FirebaseInstanceId.getInstance().setToken("example-fcm-token")
        val token = handler.getToken(mapOf("senderId" to "1234"))
        println("FCM: getToken(senderId 1234) -> $token")
        println("FCM: notifyNewToken -> " + handler.notifyNewToken(token))
        for (intent in shadowOf(app).broadcastIntents) {
            val extras = intent.extras!!
            println("FCM: broadcast ${intent.action} to ${intent.`package`}: " + extras.keySet().associateWith { extras.get(it) })
        }
    }
}
