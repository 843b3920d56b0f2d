/*
 * Puts an AttachmentDocumentView into llAttachmentMainContainer. configureView adds the document
 * view to that container first. It then configures the view with the field, the chat message, the
 * user-message flag and the controller.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.widget.LinearLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field

/**
 * Message room bubble whose attachment is a document.
 */
@SuppressLint("ViewConstructor")
class MessagingBubbleOther(context: Context, field: Field, controller: BaseViewController) :
    BaseMessagingBubble(context, field, controller) {

    override fun configureView() {
        val attachment = AttachmentDocumentView(context, null)
        findViewById<LinearLayout>(R.id.llAttachmentMainContainer).addView(attachment)
        attachment.configureView(field, chatMessage, isUserMessage, controller)
    }
}
