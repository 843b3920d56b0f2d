/*
 * Renders a text chat bubble for the message room on top of ChatBubble, supplying the timestamp
 * keys, pattern and bubble geometry the base class asks for. The init block passes the formatted
 * label timestamp to the accessibility delegate. showForMessageRoom later replaces the label text
 * with the room-formatted date, then shows the bubble with half margins. setAvatarImage loads the
 * participant's avatar URL and falls back to an initials view when there is no URL or loading
 * fails.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.message.ChatParticipant
import com.gardafen.members.sdk.utils.extensions.getDrawableIdByName
import com.gardafen.members.sdk.utils.formatDateForMessageRoom
import com.gardafen.members.sdk.utils.imageloader.OnFailListener
import com.gardafen.members.sdk.views.ChatBubble
import com.gardafen.members.sdk.views.TDTextView
import com.gardafen.members.sdk.views.TdAvatarInitials

@SuppressLint("ViewConstructor")
class TextChatBubbleMessaging(context: Context, field: Field, controller: BaseViewController) : MessagingBubble, ChatBubble(context as MainActivity, field, controller) {

	override val viewField: Field
		get() {
			return this.field
		}

	override val chatMessage: ChatMessage = ChatMessage(field)
	override fun getTimestampColorKey(): String {
		return "timestampLabelColor"
	}

	override fun getTimestampKey(): String {
		return "bubbleTimestamp"
	}

	override fun getTimestampPattern(): String {
		return "YYYY-MM-dd'T'HH:mm:ssZ"
	}

	private var initialsTV: TDTextView? = null
	fun showForMessageRoom(displayTimestamp: Boolean = true) {
		setMessageRoomTimestamp(displayTimestamp)
		this.show(null)

		layoutParams.topMargin = resources.getDimensionPixelSize(R.dimen.gardafen_general_half_horizontal_margin)
		layoutParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.gardafen_general_half_horizontal_margin)
		this.setLayoutParams(layoutParams)
	}

	override fun getTimestampLabelMargin(): Int {
		return 0
	}

	override fun getBubbleFrameBottom(): Float {
		// Sum of the label's top margin, its measured height and the icon margin, e.g. 8 + 40 + 12
		// = 60; measuredHeight is 0 until the label has been measured.
		return (labelLayoutParams.topMargin + label.measuredHeight + ChatBubble.getIconMargin()).toFloat()
	}

	override fun setAvatarImage(participant: ChatParticipant?) {
		val avatarURL = participant?.avatarUrl

		// The literal string "null" is treated like a missing URL and goes straight to initials.
		if (avatarURL != null && avatarURL != "null") {

			val failedToLoad = object : OnFailListener {
				override fun onFailure() {
					displayInitialsView(participant)
				}
			}

			loadImage(avatarURL, failedToLoad, false)
		} else {
			displayInitialsView(participant)
		}

		displayImage()
	}

	override fun setAvatarImage(fileName: String) {
		icon!!.loadStaticImage(context!!.getDrawableIdByName(fileName))
	}

	private fun setMessageRoomTimestamp(displayTimestamp: Boolean = true) {
		if (!displayTimestamp) {
			timeStampLabel.visibility = View.INVISIBLE
		} else {
			timeStampLabel.text = formatDate()

			val params = timestampLabelLayoutParams
			params.bottomMargin = 0
			timeStampLabel.layoutParams = params
		}
	}

	private fun formatDate(): String {
		// Parses whatever the label currently holds with timestampPattern, so it expects the raw
		// timestamp and not text already formatted by setMessageRoomTimestamp.
		return formatDateForMessageRoom(timeStampLabel.text.toString(), timestampPattern)
	}

	private fun displayInitialsView(participant: ChatParticipant?) {
		val initialsView = TdAvatarInitials(context, null)
		initialsView.layoutParams = iconLayoutParams
		initialsView.setInitials(participant)
		initialsTV = initialsView

		addView(initialsView)

		// INVISIBLE rather than GONE keeps the icon's space in the layout while the initials view
		// is shown.
		icon!!.visibility = View.INVISIBLE
	}

	private fun displayImage() {
		iconLayoutParams.bottomMargin = ChatBubble.getIconMargin()
		icon!!.layoutParams = iconLayoutParams
	}

	init {
		messageBubbleAccessibilityDelegate.setTimestamp(formatDate())
	}
}
