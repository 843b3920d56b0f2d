package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.ImageView
import com.gardafen.members.sdk.R
import kotlin.math.roundToInt

/**
 * Send button of a message room prompt: the send icon in the room's tint colour, grey while
 * disabled. ChatPrompt keeps it disabled while the text is empty.
 */
@SuppressLint("ViewConstructor")
class MessagingSendButton(context: Context, tintColor: Int) : ImageView(context) {
    init {
        setImageResource(R.drawable.icn_send)
        imageTintList = ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(Color.LTGRAY, tintColor)
        )
        val padding = (8 * resources.displayMetrics.density).roundToInt()
        setPadding(padding, padding, padding, padding)
        isEnabled = false
    }
}
