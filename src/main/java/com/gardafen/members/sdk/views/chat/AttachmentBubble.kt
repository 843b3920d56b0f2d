package com.gardafen.members.sdk.views.chat

import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.message.ChatMessage

/**
 * Interface for the attachment bubbles.
 */
interface AttachmentBubble {
    /**
     * Called to instruct the view to display itself, using the information provided.  This view typically is
     * added to a subview of an existing message bubble, so its alignment is important as well.
     *
     * @param isUserMessage - boolean describing whether the corresponding message bubble is on the right side or not
     */
    fun configureView(field: Field, chatMessage: ChatMessage, isUserMessage: Boolean, controller: BaseViewController)
}
