package com.gardafen.members.sdk.data.pubnub

import com.google.gson.JsonElement

/**
 * Neither callback reports a cause, so every receive failure looks alike.
 */
interface PubNubEventListener {
    /**
     * Called when a message is received. The payload of the message is provided as a formatted [JsonElement]
     */
    fun onMessageReceived(message: JsonElement)

    /**
     * Called when there is an error on receiving messages.
     */
    fun onError()
}
