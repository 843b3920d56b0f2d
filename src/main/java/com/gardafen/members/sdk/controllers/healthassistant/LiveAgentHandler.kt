/*
 * Tracks whether a live-agent chat session exists, and stores the dialog content to show when the
 * user leaves the screen. Status and dialog data are updated together from three sources: a
 * screen's "screen_data" object, a field's "field_data" entry, or a raw JSONObject. All three
 * paths end in the JSONObject overload, which ignores input that lacks either key.
 * canShowCloseSessionDialog combines both pieces of state, and showLiveChatExitAlertView builds
 * its alert from the stored dialog data, so an update must come before the alert can appear.
 * initPubNub separately passes the screen's websocket auth object to PubNubHelper.
 */
package com.gardafen.members.sdk.controllers.healthassistant

import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.pubnub.PubNubHelper
import com.gardafen.members.sdk.views.ClickActionListener
import org.json.JSONObject

class LiveAgentHandler(private val mainActivity: MainActivity) {

    enum class LiveAgentStatus(val str: String) {
        NOT_REQUESTED("not_requested"),
        IS_WAITING("is_waiting"),
        IS_ACTIVE("is_active");

        companion object {
            /**
             * Scans the values linearly, matching on their wire strings. Unknown strings,
             * including an empty one, map to NOT_REQUESTED, so a malformed status reads as no
             * session.
             */
            fun toEnum(str: String): LiveAgentStatus {
                for (status in LiveAgentStatus.values()) {
                    if (status.str == str) return status
                }
                return NOT_REQUESTED
            }
        }
    }

    var liveAgentStatus: LiveAgentStatus = LiveAgentStatus.NOT_REQUESTED
        private set
    var screenExitDialogData: JSONObject? = null
        private set

    /**
     * True for both the waiting and the active state.
     */
    val isLiveSessionCreated: Boolean
        get() = this.liveAgentStatus != LiveAgentStatus.NOT_REQUESTED

    val canShowCloseSessionDialog: Boolean
        get() = this.screenExitDialogData != null && isLiveSessionCreated

    fun initPubNub(screen: Screen) {
        val wssAuthData = Misc.screenDataObject(screen, "websocket_auth") as? JSONObject
        PubNubHelper.initiate(PubNubHelper.parsePubNubSettings(wssAuthData))
    }

    fun updateLiveSessionStatus(screen: Screen) {
        updateLiveSessionStatus(screen.data["screen_data"] as? JSONObject ?: JSONObject())
    }

    fun updateLiveSessionStatus(hashData: HashMap<String, Any>) {
        updateLiveSessionStatus(hashData["field_data"] as? JSONObject ?: JSONObject())
    }

    fun updateLiveSessionStatus(data: JSONObject) {
        // Both keys must be present, or neither state field changes. For example, data holding
        // only liveAgentStatus leaves the previous status in place.
        if (!data.has(CLOSE_DIALOG_KEY) || !data.has(LIVE_AGENT_STATUS_KEY)) return
        this.liveAgentStatus = LiveAgentStatus.toEnum(data.optString(LIVE_AGENT_STATUS_KEY) ?: "")
        this.screenExitDialogData = data.optJSONObject(CLOSE_DIALOG_KEY)
    }

    fun showLiveChatExitAlertView(acceptTintColor: String?, acceptActionListener: ClickActionListener): Unit? {
        // Returns null when no dialog data has been stored, so callers can tell that nothing was
        // shown; returns Unit once the alert is requested.
        val data = this.screenExitDialogData ?: return null
        val title = data.optString("title") ?: ""
        val message = data.optString("message") ?: ""
        val cancelButton = data.optString("buttonCancel") ?: ""
        val image = data.optString("image")
        val okButton = Field().apply {
            this.title = data.optString("buttonOk") ?: ""
            this.color = acceptTintColor
            this.clickActionListener = acceptActionListener
        }

        mainActivity.showAlertView(
            title,
            null,
            message,
            cancelButton,
            image,
            listOf(okButton),
            false,
            null
        )
        return Unit
    }

    companion object {
        private const val LIVE_AGENT_STATUS_KEY = "liveAgentStatus"
        private const val CLOSE_DIALOG_KEY = "closeDialog"
    }
}
