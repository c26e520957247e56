/*
 * Wraps one Socket.IO connection for exchanging campaign and behavior data with a server addressed
 * by the API key. The expected order is connect first, then sendInit once connected. Conversion
 * data sent before the init acknowledgement is held and flushed when the ack arrives. listenEvents
 * echoes each received campaign back to the server and hands a parsed CampaignAttributes to the
 * listener. disconnect removes every handler, so connect and listenEvents must be called again
 * before the client is reused.
 */
package com.minevel.aideal

import android.util.Log

import com.minevel.aideal.model.CampaignAttributes
import com.minevel.aideal.model.CampaignInteractionEvent
import com.minevel.aideal.model.InitData
import com.minevel.common.json.deserialization.deserialize
import com.minevel.common.json.serialization.serialize

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket

import java.io.StringReader
import java.net.URISyntaxException

import org.json.JSONArray
import org.json.JSONObject

internal open class SocketClient {

    private val TRANSPORTS = arrayOf("websocket", "polling")
    private var MULTIPLEX = false
    private val socket: Socket
    /**
     * Set inside the init ack callback and read from caller threads, hence volatile.
     */
    @Volatile
    private var receivedInitAck: Boolean = false
    private var pendingConversion: JSONObject? = null

    @Throws(URISyntaxException::class)
    constructor(apikey: String) {
        val options = IO.Options()
        options.multiplex = MULTIPLEX
        options.transports = TRANSPORTS
        socket = IO.socket("https://socket-host.example/$apikey", options)
    }

    constructor(socket: Socket) {
        this.socket = socket
    }

    interface Listener {
        fun onReply(reply: JSONObject)
        fun onReceive(attributes: CampaignAttributes)
        fun onConnect()
    }

    fun connect(listener: Listener) {
        socket.on(Socket.EVENT_CONNECT) {
            Log.d("AIDConnectivity", "connect")
            listener.onConnect()
        }

        socket.on(Socket.EVENT_CONNECT_ERROR) {
            Log.d("AIDConnectivity", "connect_error")
        }

        // onConnect fires after the first connection and again after every reconnect.
        socket.on(Socket.EVENT_RECONNECT) {
            Log.d("AIDConnectivity", "reconnect")
            listener.onConnect()
        }
        socket.connect()
    }

    fun disconnect() {
        receivedInitAck = false
        socket.off()
        socket.disconnect()
    }

    /**
     * Resetting the flag first means conversions sent while a new init is in flight wait for its
     * ack instead of going out early.
     */
    fun sendInit(initData: InitData, listener: Listener) {
        receivedInitAck = false
        sendEmit("init", JSONObject(serialize(initData))) { args ->
            receivedInitAck = true
            listener.onReply(args[0] as JSONObject)
            sendingPendingConversionData()
        }
    }

    fun listenEvents(listener: Listener) {
        socket.on("ReceiveCampaign") { args ->
            Log.d("AIDConnectivity", "ReceiveCampaign")
            val attributes = args[0] as JSONObject
            sendCampaignReceiveEvent(attributes)
            listener.onReceive(
                deserialize(
                    StringReader(attributes.toString()),
                    CampaignAttributes::class
                )
            )
        }
    }

    fun sendSaveCampaign(attributes: CampaignAttributes) {
        sendEmit("save_campaign", serialize(attributes))
    }

    @Synchronized
    fun sendConversionData(data: JSONObject) {
        // Only one conversion is held: a second call before the ack replaces the unsent first one.
        pendingConversion = data
        sendingPendingConversionData()
    }

    fun sendBehavior(behaviors: JSONArray) {
        sendEmit("user_behavior", behaviors)
    }

    @Synchronized
    private fun sendingPendingConversionData() {
        if (receivedInitAck) {
            pendingConversion?.let {
                sendEmit("conversion", it)
                pendingConversion = null
            }
        }
    }

    /**
     * The argument is wrapped in a one-element array, so the server receives it as the event's
     * single payload, with an optional ack callback.
     */
    fun sendEmit(event : String, arg: Any?, ack: Ack? = null) {
        socket.emit(event, arrayOf(arg), ack)
    }

    private fun sendCampaignReceiveEvent(attributes: JSONObject) {
        socket.emit("campaign_receive", attributes)
    }

    fun sendCampaignInteractionEvent(interactionEvent: CampaignInteractionEvent) {
        socket.emit("campaign_event", JSONObject(serialize(interactionEvent)))
    }

}
