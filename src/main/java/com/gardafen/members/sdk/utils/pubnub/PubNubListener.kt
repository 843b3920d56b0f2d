/*
 * Logs every PubNub subscribe event at debug level and passes only message payloads on to the
 * wrapped PubNubEventListener. PubNubHelper.addListener attaches it to the current client, and
 * removeListener detaches it. A client rebuilt by PubNubHelper.initiate is a new instance, so the
 * listener must be added to it again.
 */
package com.gardafen.members.sdk.utils.pubnub

import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.objects_api.channel.PNChannelMetadataResult
import com.pubnub.api.models.consumer.objects_api.membership.PNMembershipResult
import com.pubnub.api.models.consumer.objects_api.uuid.PNUUIDMetadataResult
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.files.PNFileEventResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult
import com.gardafen.members.sdk.data.pubnub.PubNubEventListener
import com.gardafen.members.sdk.utils.Logger

/**
 * PubNub simple listener implementation to handle methods from [SubscribeCallback]
 *
 * Every event is logged and only message event is sent to the listener.
 * Override the method where need more functionality to handle.
 */
class PubNubListener(private val pubNubEventListener: PubNubEventListener) : SubscribeCallback() {

    /**
     * Connection status is only logged.
     */
    override fun status(pubnub: PubNub, pnStatus: PNStatus) {
        uiLog("Status callback: $pnStatus")
    }

    /**
     * Logs channel, publisher and content first, then hands the message payload on unchanged.
     */
    override fun message(pubnub: PubNub, pnMessageResult: PNMessageResult) {
        uiLog("Message channel: ${pnMessageResult.channel}")
        uiLog("Message publisher: ${pnMessageResult.publisher}")
        uiLog("Message content: ${pnMessageResult.message}")

        // This is the single point where PubNub data leaves this class.
        pubNubEventListener.onMessageReceived(pnMessageResult.message)
    }

    /**
     * Presence events are only logged, so joins and leaves never reach the event listener.
     */
    override fun presence(pubnub: PubNub, pnPresenceEventResult: PNPresenceEventResult) {
        uiLog("Presence channel: ${pnPresenceEventResult.channel}")
        uiLog("Presence event: ${pnPresenceEventResult.event}")
        uiLog("Presence uuid: ${pnPresenceEventResult.uuid}")
    }

    /**
     * Signals are only logged, like the metadata, message-action and file events below.
     */
    override fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) {
        uiLog("Signal callback: $pnSignalResult")
    }

    override fun uuid(pubnub: PubNub, pnUUIDMetadataResult: PNUUIDMetadataResult) {
        uiLog("uuid callback: $pnUUIDMetadataResult")
    }

    override fun channel(pubnub: PubNub, pnChannelMetadataResult: PNChannelMetadataResult) {
        uiLog("UUid callback: $pnChannelMetadataResult")
    }

    override fun membership(pubnub: PubNub, pnMembershipResult: PNMembershipResult) {
        uiLog("Membership callback: $pnMembershipResult")
    }

    override fun messageAction(pubnub: PubNub, pnMessageActionResult: PNMessageActionResult) {
        uiLog("Message action callback: $pnMessageActionResult")
    }

    override fun file(pubnub: PubNub, pnFileEventResult: PNFileEventResult) {
        uiLog("File callback: $pnFileEventResult")
    }

    companion object {
        /**
         * Tags each entry with the companion object and prefixes every text with the status label,
         * so a status event logs as "Status callback: Status callback: ...".
         */
        private fun uiLog(message: String) {
            Logger.TDLogD(this, "Status callback: $message")
        }
    }
}
