/*
 * Shows a file attachment inside a message bubble as a horizontal row holding a description label
 * and a download icon. The constructor inflates the row layout, and configureView then stores the
 * field, the message and the side, fills the label and adds the icon. The label text is built from
 * the attachment's description, extension and file size. A tap anywhere on the row hands the
 * attachment's action to the controller.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.extensions.format
import com.gardafen.members.sdk.views.TDTextView

@SuppressLint("ViewConstructor")
class AttachmentDocumentView(context: Context, attributeSet: AttributeSet?) : LinearLayout(context, attributeSet), AttachmentBubble {

    private lateinit var chatMessage: ChatMessage
    private lateinit var field: Field
    private var isUserMessage = false

    init {
        inflate(context, R.layout.gardafen_messaging_attachment_other_content, this)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // getDimension returns a float, and toInt truncates it. Only the left and right padding
        // change; the top and bottom padding stay as the inflated layout set them.
        val paddingHorizontalSides = resources.getDimension(R.dimen.gardafen_general_horizontal_margin).toInt()
        setPadding(paddingHorizontalSides, paddingTop, paddingHorizontalSides, paddingBottom)
    }

    /**
     * The three fields must be assigned before the helpers run, because setOtherDescription reads
     * field and chatMessage, which are lateinit, and configureDownloadImage reads isUserMessage.
     */
    override fun configureView(field: Field, chatMessage: ChatMessage, isUserMessage: Boolean, controller: BaseViewController) {
        this.field = field
        this.chatMessage = chatMessage
        this.isUserMessage = isUserMessage
        setOtherDescription(chatMessage.attachmentData?.description)
        configureDownloadImage()
        // The action is read from the message when the tap happens, and null is passed as the
        // second argument to handleAction.
        setOnClickListener { controller.handleAction(chatMessage.attachmentData?.action, null) }
    }


    /**
     * The icon is created in code rather than inflated, and its position in the row depends on the
     * bubble's side.
     */
    private fun configureDownloadImage() {
        val imageView = ImageView(context)
        val horizontalMargin = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
        imageView.setImageResource(R.drawable.ic_download_file)
        val padding = resources.getDimensionPixelSize(R.dimen.gardafen_general_half_horizontal_margin)
        imageView.setPadding(padding, padding, padding, padding)
        imageView.setBackgroundResource(R.drawable.gardafen_bg_stroke_black)
        // An index of 0 puts the icon before the inflated description, and childCount puts it
        // after every existing child.
        var index = 0
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // The download icon goes before the description for user messages and after it otherwise
        if (isUserMessage) {
            layoutParams.marginEnd = horizontalMargin
        } else {
            index = childCount
            layoutParams.marginStart = horizontalMargin
        }
        imageView.layoutParams = layoutParams
        addView(imageView, index)
    }

    private fun setOtherDescription(description: String?) {
        val tvAttachmentOtherDescription = findViewById<TDTextView>(R.id.tvAttachmentOtherDescription)
        TDFont.setFont(tvAttachmentOtherDescription, TDFonts.regularFont())
        tvAttachmentOtherDescription.setTextColor(ColorUtils.colorForColorString(context, field.textColor))
        tvAttachmentOtherDescription.text = buildOtherDescription(description)
    }

    /**
     * For example, description "Report", extension "PDF" and a size of 2.34 give "Report", a line
     * break, then "PDF | " followed by 2.34 formatted by format(1) and the localized "MB".
     */
    private fun buildOtherDescription(description: String?): String {
        val extension = chatMessage.attachmentData?.attachmentExtension
        val stringBuilder = StringBuilder()
        stringBuilder.append(description)
        stringBuilder.append("\n")
        stringBuilder.append(extension)
        chatMessage.attachmentData?.fileSize?.let { fileSize ->
            if (fileSize.toDouble() > 0) {
                stringBuilder.append(" | ")
                stringBuilder.append(fileSize.toDouble().format(1))
                stringBuilder.append(StringUtils.localized("MB"))
            }
        }
        return stringBuilder.toString()
    }

}
