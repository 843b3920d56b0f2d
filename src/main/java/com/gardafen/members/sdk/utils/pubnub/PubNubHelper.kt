package com.gardafen.members.sdk.utils.pubnub

import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.gardafen.members.sdk.data.pubnub.PubNubSettings
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import org.json.JSONObject

/**
 * Provides PubNub initiation methods and other helper functions
 */
object PubNubHelper {

    //pubnub instance that is used to subscribe and communicate with the service
    private var pubNub: PubNub? = null

    /**
     * Initiate Pubnub client with the data provided
     */
    fun initiate(pubNubSettings: PubNubSettings?) {
        // Returning early leaves pubNub null, so addListener and removeListener become no-ops.
        if (!Misc.doesHavePubNub()) {
            Logger.TDLogE(this, "PubNub library is NOT in the classpath")
            return
        }

        pubNubSettings ?: run {
            Logger.TDLogE(this, "PubNub settings are null")
            return
        }

        val pubnubConfig = PNConfiguration().apply {
            setAuthKey(pubNubSettings.authKey)
            setSubscribeKey(pubNubSettings.subscriberKey)
            // A plain http backend (the local replacement) also answers PubNub; production keeps the library's origin.
            java.net.URI(com.gardafen.members.sdk.api.GardafenAPI.tasBaseUrl).takeIf { it.scheme == "http" }?.let { setOrigin(it.authority); setSecure(false) }
        }

        // Each call builds a new client in place of the stored one, which is stopped with its listeners.
        pubNub?.destroy()
        pubNub = PubNub(pubnubConfig).apply {
            // Subscribes to the single channel from the settings.
            subscribe().channels(listOf(pubNubSettings.channel)).execute()
        }
    }

    /**
     * Add listener to PubNub messages
     */
    fun addListener(pubNubEventListener: PubNubListener) {
        pubNub?.addListener(pubNubEventListener)
    }

    /**
     * Helper to remove listeners from pubnub
     */
    fun removeListener(pubNubEventListener: PubNubListener) {
        pubNub?.removeListener(pubNubEventListener)
    }

    /**
     * Parse json response to extract PubNub settings
     */
    fun parsePubNubSettings(webSocketAuthData: JSONObject?): PubNubSettings? {
        // Null input gives null settings. Missing keys become empty strings through optString.
        return webSocketAuthData?.let {
            val authKey = it.optString("auth")
            val channel = it.optString("channel_name")
            val subscriber = it.optString("pubnub_subscribe_key")

            // Argument order is auth key, subscribe key, then channel.
            PubNubSettings(authKey, subscriber, channel)
        }
    }
}
