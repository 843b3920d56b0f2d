/*
 * Runs a chat screen for one message room: setup reads the room id, participants, tint, follow-up
 * flag and texts from screen data, attaches participants to the message fields, lets the base
 * class build the views, then restyles the navigation bar and registers a live-messaging listener.
 * New messages come from three paths, and each ends in insertUniqueMessages, which matches on
 * message id against `messages`. The three paths are the server reply to a submitted message or
 * action, a pagination page requested by onLoadMore, and a live event that is decrypted through a
 * request. `urlRequest` is shared by submitting, pagination and live decryption, and
 * clearUrlRequest resets it after each completion. onStart adds the layout and pagination
 * listeners again, and onPause and onStop remove them; `initialized` keeps the bubble, button and
 * pagination setup to the first start.
 */
package com.gardafen.members.sdk.controllers

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.iterator
import com.google.gson.JsonElement
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.api.Error
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.controllers.shared.BaseChatViewController
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Photo
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.message.ChatParticipant
import com.gardafen.members.sdk.data.message.MessageRoomConfig
import com.gardafen.members.sdk.data.pubnub.PubNubEventListener
import com.gardafen.members.sdk.nav.ScreenActivityType
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.fieldData
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.ImageUploader
import com.gardafen.members.sdk.utils.JSON
import com.gardafen.members.sdk.utils.isKeyboardOpen
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.PhotoHandler
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.extensions.focusAccessibility
import com.gardafen.members.sdk.utils.extensions.parseFields
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.messaging.DateDelimiterHelper
import com.gardafen.members.sdk.utils.messaging.MessageRoomPaginationHelper
import com.gardafen.members.sdk.utils.messaging.PaginationListener
import com.gardafen.members.sdk.utils.pubnub.MessageDecryptListener
import com.gardafen.members.sdk.utils.pubnub.MessageDecryptManager
import com.gardafen.members.sdk.utils.pubnub.PubNubHelper
import com.gardafen.members.sdk.utils.pubnub.PubNubListener
import com.gardafen.members.sdk.views.ChatPrompt
import com.gardafen.members.sdk.views.HeaderLabel
import com.gardafen.members.sdk.views.TDImageButton
import com.gardafen.members.sdk.views.TDTextView
import com.gardafen.members.sdk.views.UnreadMessageView
import com.gardafen.members.sdk.views.chat.DateDelimiterView
import com.gardafen.members.sdk.views.chat.MessagingBubble
import com.gardafen.members.sdk.views.chat.MessagingBubbleText
import com.gardafen.members.sdk.views.chat.MessagingSendButton
import com.gardafen.members.sdk.views.chat.ParticipantJoinView
import com.gardafen.members.sdk.views.chat.TextChatBubbleMessaging
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap
import java.util.Stack

/**
 * Receives upload results from the photo modal it opens, and acts as the pagination listener whose
 * Int is the record id sent with the next page request.
 */
open class MessageRoomViewController : BaseChatViewController(), ImageUploader.OnPhotoUploadCompleteListener,
    PaginationListener<Int> {

    companion object {
        const val NAME = "MessageRoomViewController"
        const val SUBTITLE_KEY = "subtitle"

        private const val MESSAGE_ROOM_REDIRECT = 1
        private const val PHOTO_MODAL_SCREEN_NAME = "MessageRoomPhotoModal"
        private const val SCREEN_PARTICIPANTS_KEY = "participants"
        private const val MESSAGES_KEY = "messages"
        private const val MESSAGE_TYPE_CD_KEY = "message_type_cd"

        private const val USER_PARTICIPANT_TYPE = "Member"
        private const val ASK_QUESTION_FIELD_NAME = "ask_question"
        private const val AUTO_RESPONSE_FIELD_NAME = "autoResponseField"

        /**
         * Only a "from_message_room" value of exactly 1 counts; optInt gives 0 for a missing or
         * non-numeric key, so such responses return false.
         */
        @JvmStatic
        fun isFromMessageRoom(responseJSON: JSONObject): Boolean {
            return responseJSON.optInt("from_message_room") == MESSAGE_ROOM_REDIRECT
        }

        const val MESSAGE_ROOM_ID_KEY = "message_room_id"
        const val CREATE_MESSAGE_PARAMS_KEY = "create_message_params"

        private const val FOOTER_FIELDS_KEY = "footer_fields"
        private const val IS_INPUT_HIDDEN_KEY = "is_input_hidden"

        private const val CREATE_MESSAGE_MESSAGE_KEY = "body"
        private const val CREATE_MESSAGE_ATTACHMENT_ID_KEY = "attachment_id"
    }

    /**
     * Open so subclasses can turn pagination off; it is read once, on the first onStart.
     */
    protected open val isPaginationEnabled: Boolean = true
    /**
     * Stays null unless screen data has an integer "room_id"; while null, every live message is
     * dropped in handleMessages.
     */
    protected var roomId: Int? = null
    /**
     * Default tint until obtainData reads "tint_color"; it colours the back button, the send
     * button and the scroll-down button.
     */
    private var tintColor: Int = 0xFF005C95.toInt()
    /**
     * Taken from "auto_response_disclaimer"; becomes both the text and the title of the
     * auto-response bubble and may stay null.
     */
    private var autoResponseText: String? = null
    /**
     * Filled from screen data in obtainData and grown by ParticipantJoinView fields; bubbles look
     * up their sender here by id.
     */
    private var participants = mutableListOf<ChatParticipant>()
    /**
     * Registered bubbles in display order; every duplicate check compares message ids against this
     * list.
     */
    protected var messages: MutableList<MessagingBubble> = mutableListOf()
    /**
     * Null when no configuration could be parsed, and then the photo picker allows camera, library
     * and any file type.
     */
    private var messageRoomConfig: MessageRoomConfig? = null

    /**
     * Set when a category is picked, sent once as "message_type_cd" with the next submitted
     * message, then cleared.
     */
    private var selectedCustomerServiceCategory: String? = null

    private var subTitleTV: TDTextView? = null
    /**
     * When true, the bar back button and a modal back press both return to the message list's
     * inbox tab instead of the normal back action.
     */
    private var isFollowUpFlow: Boolean = false
    /**
     * Non-null while an auto-response bubble is on screen; createAutoResponseMessage skips
     * creating a second one while it is set.
     */
    private var autoResponseField: Field? = null
    /**
     * True from a sent page request until its success or failure; it blocks further page loads and
     * routes the next success carrying a "messages" array to handlePaginationResponse.
     */
    private var isPaginationRequested = false

    /**
     * Only ever set to true, so the unread separator is inserted at most once for this controller.
     */
    private var isUnreadLineShown = false
    protected var initialized = false

    /**
     * Parsed from "websocket_refresh_action" and handed to MessageDecryptManager for each live
     * event; stays null when absent.
     */
    private var liveMessageDecrypt: Action? = null
    protected var liveMessagingListener: PubNubListener? = null

    /**
     * Created only when pagination is enabled and screen data holds a "pagination" object; every
     * use goes through a null check.
     */
    private var paginationHelper: MessageRoomPaginationHelper? = null

    private var scrollDownButton: TDImageButton? = null

    /**
     * Assigned at the end of setupScreenWithData; onStart, onStop and onStartPopTransition read
     * it, so setup must have run before any of them.
     */
    private lateinit var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener

    /**
     * Order matters here: screen data must be read before participants are attached, and both
     * happen before the base class builds the views that the later steps restyle.
     */
    override fun setupScreenWithData(screen: Screen) {
        if (screen.barColor.isNullOrEmpty()) {
            screen.barColor = "black"
        }

        // Date delimiters sent by the server are dropped here and rebuilt from the shown messages
        // by updateDateDelimiterViews after the views exist.
        DateDelimiterHelper.removeDateDelimiterFields(screen)

        // Fills participants, tint, follow-up flag and room id, which the next steps and
        // configureProgressBar read.
        obtainData()

        // Each message field gets its matching participant in its data before
        // super.setupScreenWithData turns the fields into views.
        appendParticipantDataToMessageFields(screen.fields)

        super.setupScreenWithData(screen)

        // Runs after the views are built so it can see whether the container got any children.
        addTechnicalField()
        configureProgressBar()
        configureLiveMessaging()

        // Sets chat prompt enablement and visibility from the "configuration" object, and may be
        // overridden by the "is_input_hidden" check below.
        obtainConfiguration()

        DateDelimiterHelper.updateDateDelimiterViews(this, screenItemsContainer)

        // Defaults for user bubbles; copyUserMessageParameters replaces both with the values of
        // the last user bubble found in configureMessageBubbles, and bubbleFieldType becomes the
        // auto-response bubble's type.
        userBubbleColor = "0x005c95"
        bubbleFieldType = "messageRoomBubble"

        // A Boolean "is_input_hidden" in screen data wins; when it is absent, the visibility
        // already set, possibly by the configuration above, is kept.
        val isInputGoneByDefault = (Misc.screenDataObject(screen, IS_INPUT_HIDDEN_KEY) as? Boolean)
            ?: (chatPrompt.visibility == View.GONE)

        chatPrompt.visibility = if(isInputGoneByDefault) {
            View.GONE
        } else {
            View.VISIBLE
        }
        chatPrompt.setEditTextBackgroundColor(Color.TRANSPARENT)

        // The configuration is passed as a function reference, so it is built from
        // messageRoomConfig as it stands when the handler calls it, including live configuration
        // updates.
        chatPrompt.addAttachmentButton(
            { photo: Photo? -> presentUploadPhotoScreen(photo) },
            this::onFileChoosingError,
            R.drawable.ic_add_icon,
            this::createPhotoHandlerConfiguration
        )

        rootScrollView.overScrollMode = View.OVER_SCROLL_NEVER
        rootScrollView.viewTreeObserver.addOnScrollChangedListener {
            val scrollY = rootScrollView.scrollY
            // Hides the button once the view is within 150 pixels of the content end; for example
            // a content bottom of 3000, a view height of 1000 and scrollY of 1900 leave 100, so
            // the button hides.
            val shouldHideScrollDownView = rootScrollView.getChildAt(0).bottom - rootScrollView.height - scrollY <= 150
            animateScrollDown(shouldHideScrollDownView)
        }

        // Created after obtainData so the send button gets the screen's tint rather than the
        // default.
        chatPrompt.setCustomSubmitButton(MessagingSendButton(mainAct, tintColor))

        // Only builds the listener; onStart attaches it to the root view's tree observer.
        setupKeyboardListener()
    }

    protected fun clearMessagesAndParticipants(){
        messages.clear()
        participants.clear()
    }

    private fun setupKeyboardListener(){
        // lastState is captured when the listener is created, so each open/closed change of the
        // keyboard scrolls down once instead of on every layout pass.
        globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            private var lastState: Boolean = activity.isKeyboardOpen()

            override fun onGlobalLayout() {
                val isKeyboardOpen = activity.isKeyboardOpen()

                if (isKeyboardOpen != lastState) {
                    scrollDown()
                    lastState = isKeyboardOpen
                }
            }
        }
    }

    /**
     * With a configuration, its camera, library and file-type settings are used and the third flag
     * is always true; without one, all three flags are true and file types are null.
     */
    private fun createPhotoHandlerConfiguration(): PhotoHandler.PhotoHandlerConfiguration {
        Logger.TDLogV(this, "Create configuration ")
        return messageRoomConfig?.run {
            PhotoHandler.PhotoHandlerConfiguration(
                isCameraAllowed,
                isPhotoLibraryAllowed,
                true,
                allowedFileTypes
            )
        } ?: PhotoHandler.PhotoHandlerConfiguration(
            true, true, true, null
        )
    }

    override fun onStartPopTransition() {
        super.onStartPopTransition()
        // Detaches the keyboard listener as soon as the screen starts being popped, before onStop
        // runs.
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
    }

    protected fun clearUrlRequest() {
        // A fresh request drops params left by a submit, page load or decrypt, so they are not
        // sent with the next request.
        urlRequest = URLRequest()
    }

    /**
     * Restyles the shared navigation bar for this room; a snapshot is taken first, and
     * revertChanges on pause and stop calls the navigation controller's revertChanges.
     */
    private fun configureProgressBar() {
        navigationController.createSnapshot()

        // Bottom gravity keeps a short conversation next to the input instead of at the top.
        screenItemsContainer.gravity = Gravity.BOTTOM
        screenItemsContainer.setPadding(
            0,
            mainAct.resources.getDimensionPixelSize(R.dimen.gardafen_message_room_top_offset),
            0,
            0
        )
        screenItemsContainer.setBackgroundColor(Color.WHITE)

        header?.let {
            it.visibility = View.GONE
        }

        footerItemsContainer.setPadding(0, 0, 0, 0)

        with(navigationController) {
            setProgressBarIndicatorVisibility(View.GONE)
            // A zero height collapses the shade under the bar.
            progressBarShade.layoutParams.height = 0

            setTitleText(this@MessageRoomViewController.screen.title, "black")

            // Only the follow-up flow replaces the back button's click handler; otherwise the
            // existing handler stays.
            if (isFollowUpFlow) {
                backButton.setOnClickListener {
                    backToMessageListAction()
                }
            }

            with(backButton) {
                this.setImageResource(R.drawable.ic_arrow_back)
                val params = layoutParams as ViewGroup.MarginLayoutParams
                params.topMargin = context.resources.getDimensionPixelSize(R.dimen.gardafen_message_room_header_offset)
            }
        }
    }

    /**
     * Hides the modal, pops the parent stack, then asks every list controller left on that stack
     * to show its inbox tab.
     */
    private fun backToMessageListAction() {
        with(navigationController) {
            parentNavController.hideModalScreen()

            parentNavController.popScreen(true, true, null)

            selectInboxTab(parentNavController.controllers)
        }
    }

    private fun selectInboxTab(controllers: Stack<BaseViewController>) {
        // Controllers of other types in the stack are skipped by the safe cast.
        for (controller in controllers) {
            (controller as? MessageCenterListViewController)?.selectVPCInboxTab()
        }
    }

    /**
     * Each value is applied only when present with the expected type, so missing keys keep the
     * current defaults.
     */
    private fun obtainData() {
        (Misc.screenDataObject(screen, "auto_response_disclaimer") as? String)?.let {
            autoResponseText = it
        }

        (Misc.screenDataObject(screen, "is_follow_up") as? Boolean)?.let {
            isFollowUpFlow = it
        }

        (Misc.screenDataObject(screen, "tint_color") as String?)?.let {
            tintColor = ColorUtils.colorForColorString(mainAct, it)
        }

        (Misc.screenDataObject(screen, SCREEN_PARTICIPANTS_KEY) as JSONArray?)?.let {
            // Participants are appended rather than replaced; clearMessagesAndParticipants is what
            // empties the list.
            for (i in 0 until it.length()) {
                val participantJSON = it.getJSONObject(i)
                val participant = ChatParticipant.fromJson(participantJSON)
                participants.add(participant)
            }
        }

        (Misc.screenDataObject(screen, "room_id") as? Int)?.let {
            roomId = it
        }
    }

    /**
     * Stores null when the object is missing or fromJsonOrNull rejects it; handleConfiguration
     * then does not run and the prompt keeps its state.
     */
    private fun obtainConfiguration() {
        messageRoomConfig = (Misc.screenDataObject(screenData, "configuration") as? JSONObject)
            ?.let { MessageRoomConfig.fromJsonOrNull(it) }
            ?.also { handleConfiguration(it) }
    }

    /**
     * Both settings are written in both directions, so a later configuration can re-enable or
     * reveal a prompt an earlier one hid.
     */
    private fun handleConfiguration(config: MessageRoomConfig){
        if (config.isWritingAllowed) {
            chatPrompt.isEnabled = true
        } else {
            chatPrompt.isEnabled = false
        }

        if (config.isInputHidden) {
            chatPrompt.visibility = View.GONE
        } else {
            chatPrompt.visibility = View.VISIBLE
        }
    }

    override fun onStart(activityType: ScreenActivityType, metaData: HashMap<ScreenTransitionDataKey, Any?>?) {
        super.onStart(activityType, metaData)
        val navController = navigationController

        navController.showTitle(true)

        val titleBar = navController.progressBar
        // revertChanges on pause and stop drops the subtitle, so each start builds it again from
        // the "subtitle" screen data.
        createSubtitle(titleBar)

        // onStart runs on every return to this screen; bubble, button and pagination setup must
        // run only once, and the pagination listener that pause or stop removed is added again.
        if (!initialized) {
            navController.showTitle(true)

            with(navController) {
                backButton.setColorFilter(tintColor)
            }

            configureMessageBubbles()
            configureScrollDownButton()

            if (isPaginationEnabled) {
                configurePagination()
            }

            initialized = true
        } else {
            // The same helper listens again, so the pages already loaded are kept.
            paginationHelper?.provideListener()?.let {
                with(rootScrollView.viewTreeObserver) {
                    removeOnScrollChangedListener(it)
                    addOnScrollChangedListener(it)
                }
            }
        }

        // Removing before adding keeps the keyboard listener registered once, however many times
        // the screen restarts.
        with(rootView.viewTreeObserver) {
            removeOnGlobalLayoutListener(globalLayoutListener)
            addOnGlobalLayoutListener(globalLayoutListener)
        }

        focusLastMessage()
    }

    override fun onPause() {
        // Restores the navigation bar and removes the subtitle when leaving, even if the screen
        // returns without stopping.
        revertChanges()
        // Disposed on both pause and stop; onStart adds its listener again on return.
        paginationHelper?.dispose()

        super.onPause()
    }

    override fun onStop() {
        // Shows the header again that configureProgressBar hid.
        header?.let {
            it.visibility = View.VISIBLE
        }

        revertChanges()
        removeSubtitle()

        with(rootView.viewTreeObserver) {
            removeOnGlobalLayoutListener(globalLayoutListener)
        }
        // A popped room no longer takes live messages.
        liveMessagingListener?.let { PubNubHelper.removeListener(it) }

        paginationHelper?.dispose()

        super.onStop()
    }

    //region Subtitle

    /**
     * Set subtitle in top bar
     */
    protected fun setSubtitle(title: String, subtitle: String) {
        // createSubtitle runs first so subTitleTV exists; it returns early when the view is
        // already there, so only the texts change.
        val titleBar = navigationController.progressBar
        createSubtitle(titleBar)

        navigationController.progressBarTitle.text = title

        subTitleTV?.text = subtitle
    }

    /**
     * Creates subtitle under main title
     */
    private fun createSubtitle(progressBarContainer: RelativeLayout) {
        // A subtitle view already exists, so nothing is added a second time.
        subTitleTV?.let {
            return
        }

        // The bar container switches to wrap-content so the subtitle can sit under the title.
        progressBarContainer.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

        val subTitleTV = TDTextView(mainAct, null)
        subTitleTV.text = Misc.screenDataObject(screen, SUBTITLE_KEY) as String?
        subTitleTV.setTextColor(ContextCompat.getColor(mainAct, R.color.messaging_black))


        val rlp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // Placed below the title view and centred, with a half margin underneath.
        rlp.addRule(RelativeLayout.BELOW, R.id.progress_bar_title)
        rlp.bottomMargin = mainAct.resources.getDimensionPixelSize(R.dimen.gardafen_general_half_horizontal_margin)

        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL)
        subTitleTV.layoutParams = rlp
        progressBarContainer.addView(subTitleTV)

        this.subTitleTV = subTitleTV
    }

    /**
     * Undoes this screen's bar changes and drops the subtitle reference so the next createSubtitle
     * builds a new view.
     */
    private fun revertChanges() {
        val navController = navigationController
        navController.revertChanges()

        navController.hideTitle(true)
        navController.setProgressBarIndicatorVisibility(View.VISIBLE)

        val titleBar = navController.progressBar
        subTitleTV?.text = ""

        titleBar.removeView(subTitleTV)

        this.subTitleTV = null
    }

    //endregion

    /**
     * Parse message fields attach them to participants and add them to messages collection
     */
    protected fun configureMessageBubbles() {
        for (i in 0 until screenItemsContainer.childCount)
            if (screenItemsContainer.getChildAt(i) is MessagingBubble) {
                val bubble = screenItemsContainer.getChildAt(i) as MessagingBubble

                configureMessageParticipant(bubble)
                configureMessagingBubble(bubble)
            }

        if (!messages.isNullOrEmpty() && checkShouldShowAutoResponse(messages.last()))
            configureAutoResponseMessage()

        messageShowFinalTasks()

        // Posted so the scroll happens after the new children are laid out.
        mainAct.handler.post {
            scrollDown()
        }
    }

    /**
     * Get participant data and add it to chat message
     */
    protected open fun configureMessageParticipant(bubble: MessagingBubble) {
        // User bubbles give their colours and type to later user bubbles; other bubbles get the
        // avatar of the participant whose id matches, which may be null.
        if (checkIsUserMessage(bubble)) {
            copyUserMessageParameters(bubble)
        } else {
            val participant = getParticipantData(bubble)
            bubble.setAvatarImage(participant)
        }
    }

    /**
     * Page loads pass false so the reader's position is not pulled to the bottom.
     */
    private fun messageShowFinalTasks(scroll: Boolean = true) {
        if (!messages.isNullOrEmpty() && checkShouldShowAutoResponse(messages.last()))
            configureAutoResponseMessage(scroll)

        handleUnreadMessage(scroll)
    }

    /**
     * Add message to messages collection
     */
    private fun configureMessagingBubble(bubble: MessagingBubble, position: Int = -1) {
        // A bubble whose message id is already in `messages` is neither registered again nor given
        // a click handler.
        if (messages.any { it.chatMessage.messageId == bubble.chatMessage.messageId }) {
            // This bubble already exist
            return
        }

        mainAct.handler.post {
            if (bubble is TextChatBubbleMessaging) {
                bubble.showForMessageRoom()
            }
        }
        (bubble as? MessagingBubbleText)?.setActionClick { action -> handleBubbleActionClick(action, bubble) }

        // -1 appends; page loads pass indexes 0, 1, 2 and so on, so an older page of three keeps
        // its order at the start of the list.
        if (position != -1)
            messages.add(position, bubble)
        else
            messages.add(bubble)
    }

    /**
     * The default ignores the bubble and runs the action without extra data; subclasses can use
     * the bubble.
     */
    protected open fun handleBubbleActionClick(action: Action, messagingBubbleText: MessagingBubbleText) {
        handleAction(action, null)
    }

    protected open fun disableActions(bubble: MessagingBubbleText) {
        bubble.disableActions()
    }

    /**
     * Remove subtitle from top bar
     */
    protected fun removeSubtitle() {
        val titleBar = navigationController.progressBar
        titleBar.removeView(subTitleTV)
    }

    /**
     * Parse participant data for chat message
     */
    private fun getParticipantData(bubble: MessagingBubble) = participants.find {
        it.id == bubble.chatMessage.participantId
    }

    /**
     * Setup unread label
     */
    private fun handleUnreadMessage(scroll: Boolean) {
        // Uses the first bubble whose data flags it as the first unread message.
        val firstUnreadMessage = messages.find {
            it.chatMessage.data.isFirstUnread
        }

        val unreadMessageIsNotShown = firstUnreadMessage is View && !isUnreadLineShown
        if (unreadMessageIsNotShown) {
            var viewIndex = screenItemsContainer.indexOfChild(firstUnreadMessage as View)

            // When the unread bubble is first, the index is -1 and ViewGroup.getChildAt returns
            // null, which is not a delimiter.
            val previousView = screenItemsContainer.getChildAt(viewIndex - 1)

            // The separator goes above a date delimiter so the delimiter stays directly over its
            // message.
            if (previousView is DateDelimiterView)
                viewIndex -= 1

            createViewForField(screenItemsContainer, viewIndex, UnreadMessageView.createDefaultField())
            isUnreadLineShown = true

            // Posted until after layout; the scroll leaves a quarter of the separator's height
            // above it, so a top of 1200 and a height of 40 scroll to 1190.
            mainAct.handler.post {
                val unreadView = screenItemsContainer.getChildAt(viewIndex)
                rootScrollView.smoothScrollTo(0, unreadView.top - unreadView.height/4)
            }
        } else if (scroll)
            scrollDown()
    }

    /**
     * Store palette data for user messages
     */
    private fun copyUserMessageParameters(bubble: MessagingBubble) {
        // The last user bubble handled sets the colours, type and timestamp colour that later user
        // bubbles reuse.
        userBubbleColor = bubble.viewField.color
        bubbleFieldType = bubble.viewField.type
        userTextColor = bubble.viewField.textColor
        timestampTextColor = bubble.chatMessage.data.timestampTextColor
    }

    /**
     * Check whether bubble is user message or our reply
     */
    private fun checkIsUserMessage(bubble: MessagingBubble): Boolean {
        // A bubble counts as the user's when its sender id matches the participant of type
        // "Member" or when it carries the right-aligned option.
        val participantId = participants.find { it.type == USER_PARTICIPANT_TYPE }?.id
        val positionCheck = bubble.viewField.params.contains("TDFieldOptionRight")
        return bubble.chatMessage.participantId == participantId || positionCheck
    }

    /**
     * For live messaging, when auto response is visible, always let it be the last message. This means,
     * must add auto response view every time new message arrives
     */
    private fun checkShouldShowAutoResponse(bubble: MessagingBubble) =
        checkIsUserMessage(bubble) && !bubble.viewField.params.contains("TDFieldOptionMessagingSystem")

    /**
     * Send chat message after successfully parse user's text
     */
    override fun submitChatMessage(text: String?) {
        // Blank or null text is dropped before the accessibility announcement and before any
        // request.
        if (text.isNullOrBlank()) {
            return
        }

        chatPrompt.announceForAccessibility(StringUtils.localized("Sending message"))

        super.submitChatMessage(text)
    }

    /**
     * "body" is set first, and the screen's extra params are merged afterwards, so an extra "body"
     * key would replace the typed text.
     */
    override fun addParamsToSubmitMessage(text: String?) {
        super.addParamsToSubmitMessage(text)
        urlRequest.params.run {
            put(CREATE_MESSAGE_MESSAGE_KEY, text)

            // Extra params from screen data which should be sent to the server with the message
            val jsonObject = Misc.screenDataObject(screen, CREATE_MESSAGE_PARAMS_KEY) as? JSONObject
            jsonObject?.let { urlRequest.params.putAll(JSON.toMap(it)) }

        }

        // The chosen category is sent with one message only and then cleared.
        if (selectedCustomerServiceCategory != null) {
            urlRequest.params.put(MESSAGE_TYPE_CD_KEY, selectedCustomerServiceCategory)
            selectedCustomerServiceCategory = null
        }
    }

    /**
     * The attachment id goes into the shared request before the message params, then the request
     * is sent through screenActionRequested.
     */
    private fun sendAttachmentMessage(uuid: String?, message: String?) {
        urlRequest.params.put(CREATE_MESSAGE_ATTACHMENT_ID_KEY, uuid)

        addParamsToSubmitMessage(message)

        screenActionRequested()
    }

    private fun presentUploadPhotoScreen(p: Photo?) {
        // Without a modal screen definition nothing opens; the photo and this controller are
        // stored in the modal's screen data.
        val screenData = ApiInstance.data.getScreenByName(PHOTO_MODAL_SCREEN_NAME) ?: return

        screenData.data.run {
            put("photo_data", p)
        }
        screenData.data.run {
            put("photo_modal_action_data", this@MessageRoomViewController)
        }

        val photoModalController = PhotoModalViewController()
        photoModalController.screenData = screenData
        photoModalController.photoUuid = p?.uuid
        photoModalController.callingController = this

        val navigationController = mainAct.navigationController
        // Shows the modal on a presented controller's navigation stack when one exists, so it
        // appears above that screen.
        val topNavigationController = navigationController.presentedViewController?.navigationController ?: navigationController
        topNavigationController.showModalScreen(photoModalController, null)

    }

    private fun onFileChoosingError(error: PhotoHandler.OnError.FileChoosingError){
        // Only unsupported file types show an error; other errors are ignored here.
        when (error) {
            PhotoHandler.OnError.FileChoosingError.UNSUPPORTED_FILE_TYPE -> {
                mainAct?.showError(StringUtils.localized("Unsupported file type"))
            }
        }
    }

    /**
     * org.json's optString gives an empty string for a missing key, so a response without "uuid"
     * or "description" still sends a message.
     */
    override fun onUploadComplete(newData: JSONObject?) {
        navigationController.hideModalScreen()
        sendAttachmentMessage(newData?.optString("uuid"), newData?.optString("description"))
    }

    /**
     * Null responses are ignored; otherwise the request is cleared and the reply is treated either
     * as a page or as one new bubble.
     */
    override fun actionSuccessCompletion(responseHandler: URLResponse?) {
        super.actionSuccessCompletion(responseHandler)

        val responseJSON = responseHandler?.responseJSON ?: return

        Logger.TDLogV(this, "Action success ")

        clearUrlRequest()

        // A pending page request only claims a response that has a "messages" array; any other
        // response falls through to the single-bubble check.
        if (isPaginationRequested && responseJSON.optJSONArray(MESSAGES_KEY) != null) {
            handlePaginationResponse(responseJSON)
        } else if (responseJSON.optString("type") == "messageRoomBubble") {
            val field = ScreenParser.parseField(responseJSON, null, false, null, null)
            insertUniqueMessages(listOf(field))
            val fieldData = field.fieldData
            if(fieldData != null) {
                // Ids default to -1 when the field data lacks them, so the lookups usually match
                // no bubble.
                disableActionsById(fieldData.optInt("disable_message_id", -1))
                enableActionsById(fieldData.optInt("enable_message_id", -1))
            }
        }
    }

    override fun actionFailureCompletion(err: Error?) {
        super.actionFailureCompletion(err)

        // Resetting the flag lets the next onLoadMore try again after a failed page.
        if (isPaginationRequested) {
            paginationHelper?.onLoadError()
            isPaginationRequested = false
        }
    }

    /**
     * Inserts an older page at the top while keeping the same messages in view.
     */
    private fun handlePaginationResponse(responseJSON: JSONObject) {
        paginationHelper?.onLoadSuccess()

        val messagesJSON = responseJSON.getJSONArray(MESSAGES_KEY)
        val messages = mutableListOf<Field>()

        for (i in 0 until messagesJSON.length()) {
            messages.add(ScreenParser.parseField(messagesJSON.getJSONObject(i), null, false, screenData, null))
        }

        // Distance from the viewport top to the content end; with a height of 5000 and scrollY
        // 4200 it is 800, and after the container grows to 7000 the scroll goes to 6200.
        val realBottomOffset = screenItemsContainer.height - rootScrollView.scrollY

        insertUniqueMessages(messages, true)
        // A missing pagination object, or a record_id of -1, becomes null for lastPage.
        paginationHelper?.lastPage = responseJSON.optJSONObject("pagination")?.optInt("record_id", -1)?.takeIf{ it != -1 }

        // One-shot listener that removes itself on the first layout after the insert, when the new
        // height is known.
        screenItemsContainer.addOnLayoutChangeListener(object : View.OnLayoutChangeListener{
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                v.removeOnLayoutChangeListener(this)

                rootScrollView.scrollTo(0, v.height - realBottomOffset)
            }
        })

        isPaginationRequested = false
    }

    private fun disableActionsById(messageId: Int) {
        (messages.find {it.chatMessage.messageId == messageId} as? MessagingBubbleText)?.let {
            disableActions(it)
        }
    }

    /**
     * Turns off the actions of every text bubble carrying the given option, except the bubble with
     * the ignored id.
     */
    private fun disableActionsByParam(fieldParam: String, ignoreMessageId: Int? = null) {
        messages.forEach {
            if(it !is MessagingBubbleText) {
                return@forEach
            }
            val containsParam = it.viewField.params.contains(fieldParam)
            val ignore = ignoreMessageId != null && it.chatMessage.messageId == ignoreMessageId
            if(containsParam && !ignore) {
                it.disableActions()
            }
        }
    }

    private fun enableActionsById(messageId: Int) {
        (messages.find {it.chatMessage.messageId == messageId} as? MessagingBubbleText)?.let {
            it.enableActions()
        }
    }

    /**
     * Appends a bold "today" delimiter at the end of the container unless the field registered as
     * "dateDelimiter" already has that title.
     */
    protected open fun createTodayDelimiterField() {
        val todayTitle = ApiInstance.activityHelper.getLocalizedString("TODAY")
        val isTodayDelimiterExist = isTodayDelimiterExist(todayTitle)

        if (!isTodayDelimiterExist) {
            val todayDelimiterField = Field()
            todayDelimiterField.title = todayTitle
            todayDelimiterField.type = "dateDelimiter"
            todayDelimiterField.name = "dateDelimiter"
            todayDelimiterField.params.add("TDFieldOptionBold")

            createViewForField(
                screenItemsContainer,
                -1,
                todayDelimiterField
            )
        }
    }

    private fun isTodayDelimiterExist(todayTitle: String): Boolean {
        val fieldView = fields["dateDelimiter"]

        return fieldView is FieldValueHandler && fieldView.field.title == todayTitle
    }

    /**
     * Runs once; the button is added to the root view only when that view is a ViewGroup.
     */
    private fun configureScrollDownButton() {
        if (scrollDownButton != null)
            return

        scrollDownButton = TDImageButton(mainAct)
        scrollDownButton?.apply {
            setImageResource(R.drawable.ic_arrow_down_48)
            setOnClickListener { scrollDown() }

            val sharedView = this@MessageRoomViewController.rootView
            if (sharedView is ViewGroup) {
                sharedView.addView(this)
            }

            val layout = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, mainAct.pixDimen(R.dimen.gardafen_scroll_down_image))
            with(layout) {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                bottomMargin = getScrollButtonBottomMargin()
                marginEnd = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin)
            }

            layoutParams = layout
            // Starts pushed down by twice the bottom margin, so it stays out of view until
            // animateScrollDown shows it.
            translationY = (getScrollButtonBottomMargin() * 2).toFloat()
            background = ContextCompat.getDrawable(mainAct, R.drawable.gardafen_bg_circle_blue)
            backgroundTintList = ColorStateList.valueOf(tintColor)
            contentDescription = StringUtils.localized("Scroll down")
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        
    }

    /**
     * The footer height is read at each call, so the margin is the plain margin until the footer
     * is laid out.
     */
    private fun getScrollButtonBottomMargin(): Int {
        return mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin) + footerItemsContainer.height
    }

    /**
     * Runs on every scroll change; hiding moves the button down by its height plus margin and
     * fades it out, showing brings it back, after a 100 ms delay using the platform's short
     * animation time.
     */
    private fun animateScrollDown(hide: Boolean) {
        val mediumAnimTime = mainAct.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

        scrollDownButton?.animate()?.let {
            val translationY = if (hide) {
                scrollDownButton?.height?.plus(getScrollButtonBottomMargin())
            } else {
                0
            }?.toFloat() ?: 0f

            val alpha = if (hide) {
                0f
            } else {
                1f
            }

            it.translationY(translationY)
                .alpha(alpha)
                .setDuration(mediumAnimTime)
                .setStartDelay(100)
        }
    }

    override fun backNavigationAllowed(): Boolean {
        // If an image preview was open, this press only closes it and back navigation is refused.
        return imagePreviewHandler.closeImagePreview().not()
    }

    override fun onBackPressedHandle(): Boolean {
        return true
    }

    override fun onBackPressedModalHandle(): Boolean {
        // In the follow-up flow a modal back press returns to the message list's inbox instead of
        // the default handling.
        if (isFollowUpFlow) {
            backToMessageListAction()
            return true
        }

        return super.onBackPressedModalHandle()
    }

    protected open fun configureAutoResponseMessage(scrollDown: Boolean = true) {
        createAutoResponseMessage()
        if(scrollDown)
            scrollDown()
    }

    /**
     * Removed before new messages are inserted so that a re-created auto response ends up after
     * them.
     */
    private fun removeAutoResponseField() {
        autoResponseField?.let {
            removeField(it.name)
            autoResponseField = null
        }
    }

    private fun createAutoResponseMessage() {
        if (autoResponseField == null) {
            val field = generateAutoResponseField()
            createViewForField(screenItemsContainer, -1, field)
            autoResponseField = field

            (field.view as? MessagingBubble)?.let {
                // The avatar comes from a "SystemUser" participant only when the bubble has the
                // auto-response option.
                it.setAvatarImage(getSystemUserParticipant(it))
            }
        }
    }

    private fun getSystemUserParticipant(bubble: MessagingBubble) =
        participants.find {
            it.type == "SystemUser" && bubble.viewField.params.contains("TDFieldOptionMessagingAutoResponse")
        }

    private fun getSystemUserParticipant() = participants.find { it.type == "SystemUser"}

    private fun generateAutoResponseField() =
        Field().apply {
            name = AUTO_RESPONSE_FIELD_NAME
            text = autoResponseText
            title = autoResponseText
            type = bubbleFieldType
            params.add("TDFieldOptionMessagingAutoResponse")
            // Without a "SystemUser" participant the bubble uses
            // ChatParticipant.AUTO_RESPONSE_PARTICIPANT.
            data["participant"] = getSystemUserParticipant() ?: ChatParticipant.AUTO_RESPONSE_PARTICIPANT
        }

    /**
     * Place a thin header label within screenItemsContainer when it is empty
     */
    private fun addTechnicalField(){
        if (screenItemsContainer.childCount == 0) {
            val headerLabel = HeaderLabel(activity)

            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                mainAct.resources.getDimensionPixelSize(R.dimen.gardafen_general_separator)
            )
            headerLabel.layoutParams = layoutParams
            screenItemsContainer.addView(headerLabel, 0)
        }
    }

    /**
     * Registers one PubNub listener per setupScreenWithData; onStop removes it and onStart does
     * not add it again.
     */
    private fun configureLiveMessaging() {
        val listener = LiveMessagingListener()
        val pubNubListener = PubNubListener(listener)
        liveMessagingListener = pubNubListener

        PubNubHelper.addListener(pubNubListener)

        obtainLiveMessageDecryptAction()
    }

    private fun obtainLiveMessageDecryptAction() {
        (Misc.screenDataObject(screenData, "websocket_refresh_action") as? JSONObject)?.let {
            liveMessageDecrypt = ScreenParser.parseAction(it)
        }
    }

    /**
     * Adds the logged-in member id to the decrypt request; with no current user nothing is added.
     */
    protected open fun setUpMessagingRefreshUrlParams(){
        ApiInstance.currentUser?.let {
            urlRequest.params.put("logged_in_member_id", it.memberID)
        }
    }

    /**
     * Last messages of a chat are returned back from the server when a new message
     * is submitted to avoid a second request. Some of them are old are/or should already be visible,
     * thus, the duplicates must be filtered out.
     */
    private fun insertUniqueMessages(newMessages: List<Field>, isFromPagination: Boolean = false) {
        removeAutoResponseField()

        if (!isFromPagination) {
            newMessages.forEach {
                insertUniqueMessage(it)
            }
        } else {
            newMessages.forEachIndexed { index, field ->
                insertUniqueMessage(field, index)
            }
        }

        DateDelimiterHelper.updateDateDelimiterViews(this, screenItemsContainer)

        messageShowFinalTasks(!isFromPagination)
    }

    /**
     * Decides by message id whether the field becomes a new bubble or updates the bubble already
     * shown.
     */
    protected fun insertUniqueMessage(newMessage: Field, position: Int = -1) {
        val newChatMessage = ChatMessage(newMessage)

        val duplicatedMessage = messages.find {
            it.chatMessage.messageId == newChatMessage.messageId
        }

        // A new "last active link" message turns off that option's actions on every other bubble,
        // keeping the already shown copy active.
        if ("TDFieldOptionMessagingLastActiveLink" in newMessage.params) {
            val alreadyAssignedId = duplicatedMessage?.chatMessage?.messageId
            disableActionsByParam("TDFieldOptionMessagingLastActiveLink", alreadyAssignedId)
        }

        if (duplicatedMessage == null) {
            appendParticipantDataToMessageField(newMessage, newChatMessage)
            insertMessage(newMessage, position)
        } else {
            updateExistingMessage(duplicatedMessage, newChatMessage)
        }
    }

    /**
     * Only text bubbles are updated in place; other duplicate bubbles stay as they are.
     */
    private fun updateExistingMessage(duplicate: MessagingBubble, newChatMessage: ChatMessage) {
        (duplicate as? MessagingBubbleText)?.run {
            updateMessage(newChatMessage)
        }
    }

    private fun appendParticipantDataToMessageFields(fields: List<Field>) {
        fields.forEach {
            appendParticipantDataToMessageField(it)
        }
    }

    /**
     * Leaves the field unchanged when no participant's id matches the message's sender.
     */
    private fun appendParticipantDataToMessageField(field: Field, chatMessage: ChatMessage = ChatMessage(field)) {
        participants.find { it.id == chatMessage.participantId }?.also {
            field.data["participant"] = it
        }
    }

    /**
     * Open for subclasses; builds the view at the position, registers it when it is a bubble and
     * records a newly joined participant once by id.
     */
    protected open fun insertMessage(field: Field, position: Int)
    {
        createViewForField(screenItemsContainer, position, field)

        (field.view as? MessagingBubble)?.let {

            configureMessageParticipant(it)

            configureMessagingBubble(it, position)
        }

        (field.view as? ParticipantJoinView)?.let {
            it.participant?.let { newParticipant ->
                if (participants.find { it.id == newParticipant.id } == null) { // Duplication check
                    participants.add(newParticipant)
                }
            }
        }

        // Announces replies, meaning room bubbles that are not right-aligned, to accessibility
        // services.
        if (field.type == "messageRoomBubble" && !field.params.contains("TDFieldOptionRight")) {
            screenItemsContainer.announceForAccessibility(StringUtils.localized("Response message"))
        }

        focusLastMessage()
    }

    private fun updateFooterFields(fields: List<Field>) {
        // An empty list leaves the current footer untouched.
        if(fields.isEmpty()) return

        // Remove all previous footer fields except chat prompt
        val footerIterator = footerItemsContainer.iterator()
        while (footerIterator.hasNext()) {
            if (footerIterator.next() !is ChatPrompt) {
                footerIterator.remove()
            }
        }

        // Null params give null, which is not false, so such fields are kept; only fields whose
        // params contain "TDFieldOptionIgnore" are dropped.
        fields.filter {
            it.params?.contains("TDFieldOptionIgnore")?.not() != false
        }.forEach {
            createViewForField(footerItemsContainer, null, it)
        }
    }

    fun onRescheduleDateConfirmed(responseJSON: JSONObject) {
        // Runs the fetch action only when screen data defines one.
        prepareFetchActionForSubmitReschedule(responseJSON)?.let { action ->
            handleAction(action, null)
        }
    }

    /**
     * Focus last message after 300 millis
     */
    protected fun focusLastMessage() {
        // The delay lets new views lay out before the last child takes accessibility focus.
        screenItemsContainer.postDelayed({
            screenItemsContainer.children.lastOrNull()?.let {
                it.focusAccessibility()
            }
        }, 300)
    }

    /**
     * Enables one message's actions, disables another's (-1 when absent), then fetches messages
     * again if a fetch action exists.
     */
    fun onBillingSuccess(responseJSON: JSONObject) {
        val enableId = responseJSON.optInt("enable_message_id", -1)
        enableActionsById(enableId)
        val disableId = responseJSON.optInt("disable_message_id", -1)
        disableActionsById(disableId)
        getFetchMessagesAction()?.let { action ->
            handleAction(action, null)
        }
    }

    /**
     * Adds the requested dates and the message id to the fetch action's data; optInt gives 0 for a
     * missing "message_id".
     */
    private fun prepareFetchActionForSubmitReschedule(responseJSON: JSONObject): Action? {
        val fetchAction = getFetchMessagesAction()

        if (fetchAction != null) {
            val requestedDates = responseJSON.optJSONArray("requested_dates")
            val messageId = responseJSON.optInt("message_id")

            fetchAction.data.put("requested_dates", requestedDates)
            fetchAction.data.put("message_id", messageId)
        }

        return fetchAction
    }

    private fun getFetchMessagesAction(): Action? {
        return (Misc.screenDataObject(screenData, "fetch_action") as? JSONObject)?.let {
            ScreenParser.parseAction(it)
        }
    }

    private fun configurePagination() {
        (Misc.screenDataObject(screenData, "pagination") as? JSONObject)?.let {
            paginationHelper = MessageRoomPaginationHelper(rootScrollView, this, screenItemsContainer, mainAct).apply {
                paginationJSON = it
            }
        }
    }

    /**
     * A new page request is ignored while one is pending; without "fetch_pagination_action"
     * nothing is sent and the flag stays false.
     */
    override fun onLoadMore(data: Int?) {
        if (isPaginationRequested) {
            return
        }

        (Misc.screenDataObject(screenData, "fetch_pagination_action") as? JSONObject)?.let {
            val action = ScreenParser.parseAction(it).apply {
                this.data.put("record_id", data)
            }

            handleAction(action, null)
            isPaginationRequested = true
        }
    }

    /**
     * Picking a category shows the input and hides the "ask_question" field view.
     */
    fun onCustomerServiceCategorySelected(categoryName: String) {
        selectedCustomerServiceCategory = categoryName

        chatPrompt.visibility = View.VISIBLE
        val askQuestionView = fields.entries.find { it.key == ASK_QUESTION_FIELD_NAME }?.value as? View
        askQuestionView?.visibility = View.GONE
    }

    private inner class LiveMessagingListener : PubNubEventListener {

        /**
         * Each event resets the shared request, adds the encrypted payload and member id, then
         * hands them to MessageDecryptManager with the refresh action.
         */
        override fun onMessageReceived(message: JsonElement) {
            clearUrlRequest()

            this@MessageRoomViewController.urlRequest.params.run {
                put("encrypt_message", message.asString)
            }

            setUpMessagingRefreshUrlParams()

            val messageDecryptManager = MessageDecryptManager(
                mainAct,
                liveMessageDecrypt,
                urlRequest,
                MessageDecryptListenerImpl()
            )

            messageDecryptManager.run()
        }

        override fun onError() {
            clearUrlRequest()
            Logger.TDLogE(this, "LiveMessagingListener MSG room onError()")
        }
    }

    private inner class MessageDecryptListenerImpl : MessageDecryptListener {

        /**
         * Responses that are not JSON objects are ignored after the request is cleared.
         */
        override fun onSuccess(response: Any) {
            clearUrlRequest()

            if (response is JSONObject) {
                handleMessages(response)
                // Configuration and footer updates apply only when the room id matches this room,
                // or when no room id is given.
                val responseRoomId = response.optInt(MESSAGE_ROOM_ID_KEY, -1)
                if (responseRoomId == -1 || responseRoomId == roomId) {
                    handleConfiguration(response)
                    handleFooterFields(response)
                }
            }
        }

        /**
         * Messages are dropped unless the response names a room id that equals this room's id;
         * each message is inserted on its own so the auto response, delimiters and scrolling
         * follow each one.
         */
        private fun handleMessages(response: JSONObject) {
            var messageRoomIdFromNewMessage = response.optInt(MESSAGE_ROOM_ID_KEY, -1)
            if (messageRoomIdFromNewMessage == -1)
                return

            if (roomId == null || messageRoomIdFromNewMessage != roomId)
                return

            var messagesJSON = response.getJSONArray(MESSAGES_KEY)

            for (i in 0 until messagesJSON.length()) {
                val messageJSON = messagesJSON.getJSONObject(i)
                val field = ScreenParser.parseField(messageJSON, null, false, screenData, null)

                insertUniqueMessages(listOf(field))
            }
        }

        /**
         * A response without data.configuration sets messageRoomConfig to null, while the prompt
         * keeps its current state.
         */
        private fun handleConfiguration(response: JSONObject) {
            messageRoomConfig = (response.optJSONObject("data")?.optJSONObject("configuration"))
                ?.let { MessageRoomConfig.fromJsonOrNull(it) }
                ?.also { this@MessageRoomViewController.handleConfiguration(it) }
        }

        /**
         * Rebuilds the footer from "footer_fields" when present; otherwise the footer stays as it
         * is.
         */
        private fun handleFooterFields(response: JSONObject) {
            response.optJSONObject("data")?.optJSONArray(FOOTER_FIELDS_KEY)?.let { fields ->
                fields.parseFields(true, screenData)?.let { updateFooterFields(it) }
            }
        }



        /**
         * Failure handling is shared with actions, so a pending page request is also marked
         * failed.
         */
        override fun onError(err: Error) {
            clearUrlRequest()
            actionFailureCompletion(err)
        }
    }
}
