package com.gardafen.members.sdk.data.pubnub

/**
 * Settings used to conenct to PubNub SDK
 *
 * @property authKey Key to cpnfigure authorization on PubNub
 * @property subscriberKey [String] used to configure subscription to PubNub
 * @property channel [String] representing subcribed channel
 */
data class PubNubSettings(
        val authKey: String,
        val subscriberKey: String,
        val channel: String
)
