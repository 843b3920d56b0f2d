/*
 * Base controller for chat-style screens. After the parent sets up the screen, it adds a
 * ChatPrompt to the footer. Each submitted text goes through the addParamsToSubmitMessage hook and
 * then through screenActionRequested, and subclasses override the hook to attach the message.
 * generateTextMessageField builds a chat bubble Field, colours and aligns it by sender, and
 * renders it into the screen items container.
 */
package com.gardafen.members.sdk.controllers.shared

import android.view.View
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.views.ChatBubble
import com.gardafen.members.sdk.views.ChatPrompt

open class BaseChatViewController : BaseViewController() {

    protected lateinit var chatPrompt: ChatPrompt

    var userBubbleColor = "0x9C9C9C"
    var userTextColor = "white"
    var bubbleFieldType = "chatBubble"
    var lastUserMessage: Field? = null
    var timestampTextColor: String? = "0x9C9C9C"

    override fun setupScreenWithData(screen: Screen) {
        super.setupScreenWithData(screen)
        setupChatPrompt()
    }

    protected open fun setupChatPrompt() {
        // The hint comes from the screen's "chat_prompt_hint" data and falls back to a localized
        // default.
        val chatPromptHint = Misc.screenDataObject(screen, "chat_prompt_hint")?.toString()
            ?: ApiInstance.activityHelper.getLocalizedString("Type something")
        this.chatPrompt = ChatPrompt(mainAct, chatPromptHint, this)
        footerItemsContainer.addView(chatPrompt)
        this.chatPrompt.setOnSubmitListener { submitChatMessage(it) }
    }

    protected open fun submitChatMessage(text: String?) {
        // The hook runs before the action request, so added parameters are already in place when
        // the request fires.
        addParamsToSubmitMessage(text)
        screenActionRequested()
    }

    protected open fun addParamsToSubmitMessage(text: String?) {}

    protected fun generateTextMessageField(
        text: String?,
        isUserMessage: Boolean = false,
        otherBubbleColor: String = ""
    ): Field {
        val field = Field().apply {
            this.title = text
            this.text = text
            this.type = this@BaseChatViewController.bubbleFieldType
            this.textColor = this@BaseChatViewController.userTextColor
        }

        if (isUserMessage) {
            field.color = userBubbleColor
            field.params.add("TDFieldOptionRight")
        } else
            field.color = otherBubbleColor

        // The cast below reads field.view, so it depends on this call having created a ChatBubble
        // for the bubbleFieldType type. Only user messages get a timestamp.
        createViewForField(screenItemsContainer, -1, field)
        if (isUserMessage) {
            val chatBubble = (field.view as ChatBubble)
            chatBubble.setCurrentTimestamp()
        }
        return field
    }

    open fun scrollDown() {
        // The scroll is posted to the handler rather than run directly, so it runs after work
        // already queued there, such as adding a new bubble.
        mainAct.handler.post { this.rootScrollView.fullScroll(View.FOCUS_DOWN) }
    }

}
