/*
 * Shows an image attachment inside a message bubble, with a description label under the picture.
 * configureView stores the controller, right-aligns the label for user messages, loads the image
 * from the attachment URL, and sets the description text. A tap on the view passes the
 * attachment's action to the controller.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.imageloader.ImageLoader
import com.gardafen.members.sdk.views.TDTextView

@SuppressLint("ViewConstructor")
class AttachmentImageView(context: Context, attributeSet: AttributeSet?) : LinearLayout(context, attributeSet), AttachmentBubble {

    private var tvAttachmentDescription: TDTextView? = null
    private lateinit var controller: BaseViewController

    init {
        inflate(context, R.layout.gardafen_messaging_attachment_image, this)
    }

    override fun configureView(field: Field, chatMessage: ChatMessage, isUserMessage: Boolean, controller: BaseViewController) {
        // The controller must be stored first, because setImage reads controller.mainAct and the
        // property is lateinit.
        this.controller = controller
        tvAttachmentDescription = findViewById(R.id.tvAttachmentDescription)
        // Only user messages change the label's gravity, so other messages keep the gravity set by
        // the layout.
        if (isUserMessage) {
            tvAttachmentDescription?.let { it.gravity = Gravity.END }
        }
        setImage(chatMessage.attachmentData?.url)
        setImageDescription(chatMessage.attachmentData?.description)
        setOnClickListener { controller.handleAction(chatMessage.attachmentData?.action, null) }
    }

    private fun setImage(url: String?) {
        // If the URL is null, no load is started and the image view keeps what the layout gave it.
        if (url != null) {
            val activity = controller.mainAct
            ImageLoader.loadImage(activity, url, findViewById(R.id.ivAttachmentImage), null, false)
        }
    }

    private fun setImageDescription(description: String?) {
        // If the label is missing from the layout, the description is skipped and nothing fails.
        tvAttachmentDescription?.let { tvAttachmentDescription ->
            TDFont.setFont(tvAttachmentDescription, TDFonts.regularFont())
            tvAttachmentDescription.text = description
        }
    }
}
