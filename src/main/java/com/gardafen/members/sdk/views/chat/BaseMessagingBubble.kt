/*
 * A base message bubble that lays out the avatar, the content container and the timestamp, and
 * decides the side from the field's options. Construction runs initView and then
 * setUpAccessibility. initView inflates the layout, aligns things to the right or the left, calls
 * the configureView hook and registers the bubble as field.view. Subclasses fill the content in
 * configureView, and the accessibility delegate then sums up the bubble from the field text, the
 * participant name, numberOfActions and the timestamp.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.message.ChatParticipant
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.getDrawableIdByName
import com.gardafen.members.sdk.utils.formatDateForMessageRoom
import com.gardafen.members.sdk.views.WebImageView

@SuppressLint("ViewConstructor")
open class BaseMessagingBubble(
    context: Context,
    val field: Field,
    val controller: BaseViewController
) : FrameLayout(context as MainActivity), MessagingBubble {

    // MessagingFields
    override val chatMessage: ChatMessage =
        ChatMessage(field)
    protected var isUserMessage = false

    private lateinit var wivAttachmentAvatar: WebImageView
    protected var numberOfActions: Int = 0
    protected var tvTimestamp: TextView? = null
    /**
     * A safe cast: this is null when the "participant" entry is missing or is not a
     * ChatParticipant.
     */
    val messageParticipant: ChatParticipant? =
            field.data["participant"] as? ChatParticipant

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so chatMessage and
     * messageParticipant already hold their values here.
     */
    init {
        initView()
        setUpAccessibility()
    }


    override val viewField get() = field

    private fun initView() {
        inflate(context, R.layout.gardafen_messaging_bubble, this)
        // A bubble is a user message only when its params contain "TDFieldOptionRight". All other
        // bubbles sit on the left.
        isUserMessage = field.params.contains("TDFieldOptionRight")
        setTimestamp(chatMessage.data.timestamp.formatDateForMessageRoom("yyyy-MM-dd'T'HH:mm:ssZ"))
        val llAttachmentMainContainer = findViewById<LinearLayout>(R.id.llAttachmentMainContainer)
        val llMessagingBubbleRoot = findViewById<LinearLayout>(R.id.llMessagingBubbleRoot)
        wivAttachmentAvatar = findViewById(R.id.wivAttachmentAvatar)
        val llAttachmentMainContainerLayoutParams =
            llAttachmentMainContainer.layoutParams as ViewGroup.MarginLayoutParams
        val margins = resources.getDimensionPixelSize(R.dimen.gardafen_attachment_margin)
        // User bubbles sit on the right with no avatar and get the margin on their start side.
        // Other bubbles get it on their end side, so each bubble stays clear of the opposite edge.
        if (isUserMessage) {
            llMessagingBubbleRoot.gravity = Gravity.END
            llAttachmentMainContainer.gravity = Gravity.END
            wivAttachmentAvatar.visibility = View.GONE
            llAttachmentMainContainerLayoutParams.marginStart = margins
        } else {
            llAttachmentMainContainer.gravity = Gravity.START
            llAttachmentMainContainerLayoutParams.marginEnd = margins
        }
        // This call runs inside the base constructor, so an override runs before the subclass's
        // own property initializers. Values that the override sets on base properties, such as
        // numberOfActions, do reach the delegate, because setUpAccessibility runs afterwards.
        configureView()
        field.view = this
    }

    open fun configureView() {}

    override fun setAvatarImage(participant: ChatParticipant?) {
        // User bubbles hide their avatar, so this call has no effect for them.
        if (!isUserMessage) {
            findViewById<AvatarView>(R.id.llMessagingBubbleAvatar).setAvatarImage(participant)
        }
    }

    override fun setAvatarImage(fileName: String) {
        // The drawable is looked up by its resource name through getDrawableIdByName.
        wivAttachmentAvatar.loadStaticImage(context.getDrawableIdByName(fileName))
    }

    private fun setTimestamp(timestamp: String?) {
        tvTimestamp = findViewById(R.id.tvMessagingBubbleTimestamp)
        tvTimestamp?.let { tvTimestamp ->
            TDFont.setFont(tvTimestamp, TDFonts.chatBubbleTimestampFont())
            tvTimestamp.text = timestamp
            tvTimestamp.setTextColor(
                    ColorUtils.colorForColorString(context, chatMessage.data.timestampTextColor)
            )
        }
    }

    private fun setUpAccessibility() {
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES)
        // The timestamp is kept out of the accessibility tree because the delegate already
        // receives its text, so it is not announced twice.
        findViewById<TextView>(R.id.tvMessagingBubbleTimestamp).setImportantForAccessibility(
                IMPORTANT_FOR_ACCESSIBILITY_NO
        )
        setUpAccessibilityDelegate()

    }

    protected open fun setUpAccessibilityDelegate() {
        ViewCompat.setAccessibilityDelegate(
                this, MessageBubbleAccessibilityDelegate(
                this,
                field.text,
                messageParticipant?.name,
                numberOfActions,
                tvTimestamp?.text.toString()
        )
        )


    }
}
