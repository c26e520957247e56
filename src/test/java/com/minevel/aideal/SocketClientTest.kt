/*
 * Exercises SocketClient against a Mockito mock Socket, so nothing reaches a server. Each test
 * drives the client, then reads the mock's recorded invocations: `calls` lists the arguments of
 * every call to one socket method, `emitted` turns each emit into "event payload", and `fire`
 * plays the server by invoking the handlers the client registered through `on`. The listener
 * appends every callback to `heard` in arrival order, so one list checks what the client reported.
 */
package com.minevel.aideal

import com.minevel.aideal.model.CampaignAttributes
import com.minevel.aideal.model.CampaignInteractionEvent
import com.minevel.aideal.model.InitData
import io.socket.client.Ack
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockingDetails
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SocketClientTest {
    private val socket = mock(Socket::class.java)
    private val client = SocketClient(socket)
    private val heard = mutableListOf<Any>()
    private val listener = object : SocketClient.Listener {
        override fun onReply(reply: JSONObject) { heard += "reply $reply" }
        override fun onReceive(attributes: CampaignAttributes) { heard += attributes }
        override fun onConnect() { heard += "connect" }
    }

    private fun calls(name: String) =
        mockingDetails(socket).invocations.filter { it.method.name == name }.map { it.arguments }
    /**
     * When the payload argument is an array, its single element is printed; otherwise the argument
     * itself is.
     */
    private fun emitted() = calls("emit").map { "${it[0]} ${(it[1] as? Array<*>)?.single() ?: it[1]}" }
    /**
     * Every handler registered for the event is called; an event with no registered handler does
     * nothing.
     */
    private fun fire(event: String, vararg args: Any) =
        calls("on").filter { it[0] == event }.forEach { (it[1] as Emitter.Listener).call(*args) }

    @Test
    fun talksToTheServer() {
        client.connect(listener)
        client.listenEvents(listener)
        fire(Socket.EVENT_CONNECT)
        // A connect error adds nothing to `heard`, while connect and reconnect each add "connect".
        fire(Socket.EVENT_CONNECT_ERROR)
        fire(Socket.EVENT_RECONNECT)
        // A received campaign reaches the listener as parsed CampaignAttributes and is also echoed
        // back as campaign_receive with the same JSON.
        fire("ReceiveCampaign", JSONObject("""{"campaignId":"c1","badgePosition":"right_top"}"""))
        client.sendBehavior(JSONArray("[1]"))
        client.sendSaveCampaign(CampaignAttributes("c1", "left_bottom"))
        client.sendCampaignInteractionEvent(CampaignInteractionEvent("c1", "click"))
        client.disconnect()
        verify(socket).connect()
        verify(socket).off()
        verify(socket).disconnect()
        assertEquals(listOf("connect", "connect", CampaignAttributes("c1", "right_top")), heard)
        assertEquals(listOf("""campaign_receive {"campaignId":"c1","badgePosition":"right_top"}""",
            "user_behavior [1]",
            """save_campaign {"campaignId":"c1","badgePosition":"left_bottom"}""",
            """campaign_event {"campaignId":"c1","interaction":"click"}"""), emitted())
    }

    @Test
    fun holdsTheConversionUntilTheInitAckAndSendsItOnce() {
        // Sent before init, so it is held rather than emitted, as the first assertion shows.
        client.sendConversionData(JSONObject("""{"order":1}"""))
        client.sendInit(InitData("u1", "s1", null), listener)
        // The null third InitData field is left out of the init JSON.
        val init = """init {"aiDealUuid":"u1","aiDealUsid":"s1"}"""
        assertEquals(listOf(init), emitted())
        // The ack is the third argument of the first emit, the init call.
        val ack = calls("emit")[0][2] as Ack
        ack.call(JSONObject("""{"ok":true}"""))
        // A second ack still reaches the listener, but the held conversion goes out only once;
        // later conversions are emitted at once.
        ack.call(JSONObject("""{"ok":true}"""))
        client.sendConversionData(JSONObject("""{"order":2}"""))
        assertEquals(listOf(init, """conversion {"order":1}""", """conversion {"order":2}"""), emitted())
        assertEquals(listOf("""reply {"ok":true}""", """reply {"ok":true}"""), heard)
    }
}
