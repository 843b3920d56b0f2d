/*
 * Runs a health assistant chat on top of the message room controller and adds a live agent mode
 * whose state lives in LiveAgentHandler. setupScreenWithData builds that handler, reads the room
 * id and restyles the close button and title. Each inserted message updates the live session
 * state, may lock the chat as completed, and refreshes the header and the attachment button.
 * Action responses either replay a held bubble action, resend a choice flagged as from the health
 * assistant, or insert a system service message. Leaving the screen shows an exit dialog or asks
 * the server to close the session.
 */
package com.gardafen.members.sdk.controllers.healthassistant

import android.graphics.Color
import android.view.View
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.core.view.children
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.api.Error
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.controllers.MessageRoomViewController
import com.gardafen.members.sdk.controllers.shared.NavigationController
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.nav.ScreenActivityType
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.fieldData
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.pubnub.PubNubHelper
import com.gardafen.members.sdk.views.chat.MessagingBubble
import com.gardafen.members.sdk.views.chat.MessagingBubbleText
import org.json.JSONObject

class HealthAssistantViewController : MessageRoomViewController() {
    override var isPaginationEnabled = false
    /**
     * Assigned in setupScreenWithData; any method here that reads it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var liveAgentHandler: LiveAgentHandler
    /**
     * Bubble action held while its fulfillment log request runs; the next success or failure
     * completion runs it once and clears it.
     */
    private var loggedAction: Action? = null

    /**
     * Reads the second-to-last child, e.g. index 3 of 5. With fewer than two children the index is
     * negative, getChildAt returns null, and so does this property.
     */
    private val viewBeforeLastMessage: MessagingBubbleText? get() {
        val previousChild = screenItemsContainer.getChildAt(screenItemsContainer.childCount - 2)
        return previousChild as? MessagingBubbleText
    }

    // The health assistant chat shows no today delimiter
    override fun createTodayDelimiterField() {}

    override fun setupScreenWithData(screen: Screen) {
        // Created before the super call so the handler already exists if that call reaches the
        // overrides here that read it.
        liveAgentHandler = LiveAgentHandler(mainAct).apply { initPubNub(screen) }
        super.setupScreenWithData(screen)

        liveAgentHandler.updateLiveSessionStatus(screen)
        // Sets roomId, which requestCloseHealthAssistantSession later sends when the screen is
        // popped.
        setupRoomId(screen)

        val chatPrompt = this.chatPrompt
        setAttachmentsVisibility()
        chatPrompt.setEditTextBackgroundColor(Color.WHITE)
        val closeButton = navigationController.closeButton
        closeButton.setImageResource(R.drawable.icn_error)
        val color = ColorUtils.colorForColorString(activity, userBubbleColor)
        closeButton.setButtonColor(color)
        closeButton.contentDescription = StringUtils.localized("Close Health Assistant")

        val padding = closeButton.context.resources.getDimensionPixelSize(R.dimen.spacing_16)
        closeButton.setPadding(padding, padding, padding, padding)
        // Only RelativeLayout params are adjusted; any other type makes the cast null and the
        // original params are set back unchanged.
        val layoutParams = closeButton.layoutParams as? RelativeLayout.LayoutParams
        layoutParams?.apply {
            topMargin = 0
            addRule(RelativeLayout.CENTER_VERTICAL)
        }
        closeButton.layoutParams = layoutParams ?: closeButton.layoutParams

        setupNavControllerProgressBarTitle()
    }

    private fun setAttachmentsVisibility() {
        // The attachment button shows only while a live agent is active; insertMessage calls this
        // again after every status update.
        if (liveAgentHandler.liveAgentStatus == LiveAgentHandler.LiveAgentStatus.IS_ACTIVE) {
            chatPrompt.showAttachmentButton()
        } else {
            chatPrompt.hideAttachmentButton()
        }
    }

    private fun disableHealthAssistantActions() {
        // Every text bubble in messages gets disableActionsSafeFor with these three tags; it runs
        // when a session closes or when a system message arrives during a live session.
        val excludeTags = arrayOf("webview", "openUrl", "call")
        messages.filterIsInstance<MessagingBubbleText>().forEach {
            it.disableActionsSafeFor(excludeTags)
        }
    }

    private fun fadeInChatMessages() {
        screenItemsContainer.animate()
            .alpha(1f)
            .setDuration(300)
            .start()
    }

    /**
     * The rebuild runs only after the fade-out ends, so the old views stay visible until the
     * container is transparent.
     */
    fun refreshMessages(screen: Screen) {
        screenData = screen

        fadeOutChatMessages {
            // clear up older views
            screenItemsContainer.removeAllViews()
            footerItemsContainer.removeAllViews()
            // Removed before setupScreenWithData creates a new handler, so the previous listener
            // does not stay registered beside the new one.
            unsubscribePubNubListener()
            clearMessagesAndParticipants()

            setupScreenWithData(screen)

            // re-do screen completion
            isInitialized = false
            onStart(ScreenActivityType.OTHER, null)

            fadeInChatMessages()
            // Set after setup, so the screen title replaces any title that a message inserted
            // during setup put in the header.
            navigationController.progressBarTitle.text = screen.title
            removeSubtitle()
        }
    }

    /**
     * No duration is given, so the animator's default applies; onComplete runs only when the
     * animation ends.
     */
    private fun fadeOutChatMessages(onComplete: Runnable) {
        screenItemsContainer
            .animate()
            .alpha(0f)
            .withEndAction(onComplete)
            .start()
    }

    private fun showCloseSessionDialog(onConfirm: Runnable?) {
        // Null when tint_color is missing or is not a String.
        val tintColor = Misc.screenDataObject(screenData, "tint_color") as? String
        liveAgentHandler.showLiveChatExitAlertView(tintColor) {
            mainAct.dismissAlertView(true)
            onConfirm?.run()
        }
    }

    private fun updateTitle(fieldData: JSONObject?) {
        fieldData?.run {
            // Both keys are required; a message with only a title leaves the header unchanged.
            if (has(TITLE_KEY) && has("subtitle")) {
                val headerMainString = optString(TITLE_KEY, "")
                val headerSubString = optString("subtitle", "")
                setSubtitle(headerMainString, headerSubString)
            }
        }
    }

    /**
     * Check if message room is active (chat session is not closed) and if not 1) disable all the
     * collected user bubbles 2) re-enable the last message of the session
     */
    private fun processEndedSession(data: JSONObject?) {
        // optBoolean yields false when the key is missing, so only an explicit true ends the
        // session.
        if (data != null && data.optBoolean(CHAT_SESSION_CLOSED_KEY)) {
            updateChatPromptStatus()
            disableHealthAssistantActions()
            (messages.lastOrNull() as? MessagingBubbleText)?.enableActions()
        }
    }

    private fun updateChatPromptStatus() {
        val chatCompleted = StringUtils.localized("Chat completed")
        chatPrompt.run {
            disableChatPrompt()
            setHint(chatCompleted)
            addAccessibilityDelegate(chatCompleted, messagingSendButton)
            attachmentButton?.run {
                addAccessibilityDelegate(chatCompleted, this)
            }
        }
    }

    private fun addAccessibilityDelegate(chatCompleted: String, view: View) {
        ViewCompat.setAccessibilityDelegate(
            view,
            object : BaseAccessibilityDelegate<View>(view) {
                override fun getLocalizedTitle(): String {
                    // With a description of Send, the spoken title is Send, then the localized
                    // Disabled, a period, then the chat-completed text.
                    return view.contentDescription.toString() + " " + localized("Disabled") + ". " + chatCompleted
                }
            }
        )
    }

    private fun unsubscribePubNubListener() {
        // Removes the inherited listener only if one was set.
        liveMessagingListener?.let { PubNubHelper.removeListener(it) }
    }

    private fun setupRoomId(screen: Screen) {
        val createParams =
            Misc.screenDataObject(screen, "create_message_params") as? JSONObject
        // Null when create_message_params is missing; optInt yields 0 when the id key is absent.
        roomId = createParams?.optInt("message_room_id")
    }

    override fun actionSuccessCompletion(responseHandler: URLResponse?) {
        super.actionSuccessCompletion(responseHandler)

        // Without response JSON, only the base handling runs.
        val json = responseHandler?.responseJSON ?: return
        val params = json.optString("params")
        val isFromHealthAssistant =
            params.contains("TDFieldOptionRight", false)
        val impressionType = json.optString("type")

        // A held fulfillment action takes precedence: it runs and the rest of the response is
        // ignored.
        loggedAction?.let {
            handleAction(it, null)
            loggedAction = null
            return
        }

        if (isFromHealthAssistant) {
            // Before a live session exists, the chosen option's text is resent as a message
            // flagged from the health assistant, and the bubble before the newest one loses its
            // actions.
            if (!liveAgentHandler.isLiveSessionCreated) {
                disablePreviousMessageActions()
                sendWithHealthAssistantKey(json.optString("text"))
                return
            }
        }

        // Live agent data is applied before the insert, so the branch below sees the updated
        // session state.
        if (impressionType == "systemServiceMessage") {
            val field = ScreenParser.parseField(json, null, false, null, null)
            updateLiveAgentData(field.data)
            insertUniqueMessage(field, -1)
            scrollDown()

            // During a live session every bubble is disabled; otherwise only the one before the
            // newest message.
            if (liveAgentHandler.isLiveSessionCreated) {
                disableHealthAssistantActions()
            } else {
                disablePreviousMessageActions()
            }
        }
    }

    override fun actionFailureCompletion(error: Error?) {
        super.actionFailureCompletion(error)

        // A failed log request still runs the held action, so the user's tap is not lost.
        loggedAction?.let {
            handleAction(it, null)
            loggedAction = null
        }
    }

    override fun configureMessageParticipant(bubble: MessagingBubble) {
        val field = bubble.viewField
        val image = field.image
        // A non-blank image on the field becomes the avatar; otherwise the base participant setup
        // applies.
        if (!image.isNullOrBlank()) {
            bubble.setAvatarImage(image)
        } else {
            super.configureMessageParticipant(bubble)
        }
    }

    override fun configureAutoResponseMessage(autoScrollDown: Boolean) {
        if (autoScrollDown) scrollDown()
    }

    override fun disableActions(bubble: MessagingBubbleText) {
        // Replaces the base disabling with the bubble's own data-flag rule.
        bubble.disableActionByDataFlag()
    }

    override fun setUpMessagingRefreshUrlParams() {
        super.setUpMessagingRefreshUrlParams()
        // Every refresh request carries the from_health_assistant flag.
        urlRequest.params.put(FROM_HEALTH_ASSISTANT, true)
    }

    override fun insertMessage(message: Field, position: Int) {
        // The base insert runs first; the status update then comes before the attachment check so
        // the button reflects this message.
        super.insertMessage(message, position)
        val changedMessageData = message.data
        liveAgentHandler.updateLiveSessionStatus(changedMessageData)
        processEndedSession(message.fieldData)
        updateTitle(message.fieldData)
        setAttachmentsVisibility()
    }

    /**
     * Uses the container's last child, not the messages list, so a trailing view that is not a
     * text bubble means nothing is enabled.
     */
    private fun enableLastMessageBubbleActions() =
        (screenItemsContainer
            .children
            .lastOrNull() as? MessagingBubbleText)
            ?.enableActions()

    override fun onStart(activityType: ScreenActivityType, metaData: HashMap<ScreenTransitionDataKey, Any?>?) {
        super.onStart(activityType, metaData)
        enableLastMessageBubbleActions()
    }

    override fun onStartPopTransition() {
        super.onStartPopTransition()
        // Leaving the screen asks the server to close the session for roomId, then stops live
        // messages.
        requestCloseHealthAssistantSession()
        unsubscribePubNubListener()
    }

    override fun onBackButtonPressed(onConfirm: Runnable?) {
        // An open image preview is closed first and consumes the back press.
        if (imagePreviewHandler.isPreviewVisible) {
            imagePreviewHandler.closeImagePreview()
        } else {
            if (liveAgentHandler.canShowCloseSessionDialog) {
                showCloseSessionDialog(onConfirm)
            } else {
                super.onBackButtonPressed(onConfirm)
            }
        }
    }

    override fun onCloseButtonPressed(onConfirm: Runnable?) {
        if (liveAgentHandler.canShowCloseSessionDialog) {
            showCloseSessionDialog(onConfirm)
        } else {
            // Without the dialog, the close button uses the base back handling.
            super.onBackButtonPressed(onConfirm)
        }
    }

    private fun disablePreviousMessageActions() =
        viewBeforeLastMessage?.let { disableActions(it) }

    override fun submitChatMessage(text: String?) {
        // The request is cleared before the base submit builds it for typed text.
        clearUrlRequest()
        super.submitChatMessage(text)
    }

    private fun setupNavControllerProgressBarTitle(): NavigationController {
        val margin = navigationController.mainAct.resources
            .getDimensionPixelSize(R.dimen.gardafen_message_room_title_margins)
        val progressBarTitle = navigationController.progressBarTitle
        progressBarTitle.isAllCaps = false
        // Unlike the close button, this cast is unchecked and throws if the title's params are not
        // RelativeLayout params.
        val layoutParams = progressBarTitle.layoutParams as RelativeLayout.LayoutParams
        layoutParams.marginStart = margin
        layoutParams.marginEnd = margin
        progressBarTitle.layoutParams = layoutParams
        return navigationController
    }

    private fun sendWithHealthAssistantKey(text: String?) {
        // A null text sends nothing.
        if (text == null) {
            return
        }
        urlRequest.params.put(FROM_HEALTH_ASSISTANT, true)
        addParamsToSubmitMessage(text)
        screenActionRequested()
    }

    private fun logFulfillment(allParams: JSONObject) {
        val action = Action().apply {
            type = "url"
            // Null when log_recommendation_url is missing or not a String; the action's full data
            // is sent as the log payload.
            value = Misc.screenDataObject(screenData, LOG_RECOMMENDATION_URL) as? String
            data = allParams
        }
        handleAction(action, null)
    }

    private fun requestCloseHealthAssistantSession() {
        val action = Action().apply {
            type = "url"
            value = Misc.screenDataObject(screenData, CLOSE_CHAT_SESSION_URL) as? String
            val data = JSONObject()
            data.put("message_room_id", roomId)
            this.data = data
        }
        handleAction(action, null)
    }

    override fun handleBubbleActionClick(action: Action, messagingBubbleText: MessagingBubbleText) {
        val allParams = action.data

        // if an action has fulfillment key, then we need to log the recommendation
        if (allParams != null && allParams.has(FULFILLMENT_KEY)) {
            // Stored before logging so the completion callbacks find it and run it afterwards.
            loggedAction = action
            logFulfillment(allParams)
        } else {
            super.handleBubbleActionClick(action, messagingBubbleText)
        }
    }

    private fun updateLiveAgentData(data: HashMap<String, Any?>) {
        // Only a JSONObject under field_data updates the handler; anything else is ignored.
        val fieldData = data["field_data"] as? JSONObject ?: return
        liveAgentHandler.updateLiveSessionStatus(fieldData)
    }

    companion object {
        const val NAME = "HealthAssistantViewController"
        private const val FULFILLMENT_KEY = "fulfillment"
        private const val FROM_HEALTH_ASSISTANT = "from_health_assistant"
        private const val CLOSE_CHAT_SESSION_URL = "close_chat_session_url"
        private const val LOG_RECOMMENDATION_URL = "log_recommendation_url"
        /**
         * Key read from a message's field data; when true, processEndedSession locks the chat.
         */
        private const val CHAT_SESSION_CLOSED_KEY = "chatSessionIsClosed"
        private const val TITLE_KEY = "title"
    }
}
