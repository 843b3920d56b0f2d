/*
 * Displays a centered line of system text inside a chat, acting as a MessagingBubble that has no
 * avatar. The factory appends it after the root's last child and then assigns it to field.view.
 * Construction copies the field's text and color, sets the font and centering, and installs
 * full-width layout params with margins taken from dimension resources.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.message.ChatParticipant
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.views.chat.MessagingBubble

@SuppressLint("ViewConstructor")
class SystemServiceMessage(context: Context, private val field: Field) : AppCompatTextView(context), MessagingBubble  {

    /**
     * Built from the same field the view displays, so the bubble's message and viewField share one
     * source.
     */
    override val chatMessage = ChatMessage(field)

    override val viewField: Field = field

    companion object Factory {

        const val TYPE = "systemServiceMessage"

        fun create(context: Context, root: ViewGroup, field: Field): Boolean {
            val textView = SystemServiceMessage(context, field)
            val mainView = textView
            UIFactory.Helpers.addToRootView(mainView, root, root.childCount)
            field.view = mainView
            return true
        }
    }

    init {
        setUpView()
    }

    private fun setUpView() {
        text = field.text
        // Falls back to the "gray" color string when the field has no text color.
        val msgColor = field.textColor?: "gray"
        setTextColor(ColorUtils.colorForColorString(context, msgColor))
        textAlignment = View.TEXT_ALIGNMENT_CENTER
        TDFont.setFont(this, TDFonts.regularFont())
        gravity = Gravity.CENTER
        setUpLayoutParams()
    }

    private fun setUpLayoutParams(){
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // getDimension returns pixels as a float and toInt truncates them, e.g. 12.6 becomes 12.
        val endToEndMargin = context.resources.getDimension(R.dimen.gardafen_system_message_start_end_margin).toInt()
        val topToBottomMargin = context.resources.getDimension(R.dimen.gardafen_system_message_top_bottom_margin).toInt()
        params.marginStart = endToEndMargin
        params.marginEnd = endToEndMargin
        params.topMargin = topToBottomMargin
        params.bottomMargin = topToBottomMargin

        layoutParams = params
    }

    /**
     * Both avatar setters are empty, so calls from chat code leave this view unchanged.
     */
    override fun setAvatarImage(fileName: String) {
        //Avatar image is not used in this class
    }

    override fun setAvatarImage(chatParticipant: ChatParticipant?) {
        //Avatar image is not used in this class
    }
}
