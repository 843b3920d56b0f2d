/*
 * Builds the chat row announcing that a participant joined, from a single Field: the constructor
 * inflates the participant-join layout, fills title and text with fonts and colors, turns an
 * optional participant object into an avatar and sets an accessibility description. The companion
 * create method wraps construction and inserts the view into a parent through UIFactory helpers.
 * As a field-value handler it holds no value: reads give null and writes are ignored.
 */
package com.gardafen.members.sdk.views.chat

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.message.ChatParticipant
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.getDrawableIdByName
import com.gardafen.members.sdk.views.TDTextView
import org.json.JSONObject

class ParticipantJoinView(context: Context, tdField: Field) : MessagingBubble, FrameLayout(context), FieldValueHandler {

	override val chatMessage: ChatMessage
	override fun getFieldValue(): Nothing? = null
	private val tdField: Field = tdField
	var participant: ChatParticipant? = null
	override val viewField: Field
		get() = tdField

	private fun setUpAccessibility() {
		// Joins title and text with a period and line break, e.g. title "Joined" and text
		// "Welcome" give "Joined. \n Welcome".
		contentDescription = tdField.title + ". \n " + tdField.text;
	}

	override val field: Field
		get() = tdField

	override fun conditionalFieldAction() {}
	override fun getBottomMargin(): Int {
		return 0
	}

	override fun onConfigurationChanged() {}
	override fun setAvatarImage(participant: ChatParticipant?) {
		// Before the view is attached, rootView is this view itself, so the lookup searches the
		// inflated layout; a missing avatar view is silently skipped.
		val avatarView = rootView.findViewById<AvatarView>(R.id.participantJoinAvatar)

		if (avatarView != null) {
			avatarView.setAvatarImage(participant)
		}
	}

	override fun setAvatarImage(fileName: String) {
		val avatarView = rootView.findViewById<AvatarView>(R.id.participantJoinAvatar)

		if (avatarView != null) {
			avatarView.loadStaticImage(context!!.getDrawableIdByName(fileName))
		}
	}

	override fun setFieldValue(value: Any?) {}

	companion object {
		const val TYPE = "participantJoin"

		/**
		 * Returns whether the view was added; layout params are applied whether or not the add
		 * succeeded.
		 */
		fun create(context: Context, root: ViewGroup, field: Field, position: Int): Boolean {
			val fieldView = ParticipantJoinView(context, field)
			val successfullyCreated = UIFactory.Helpers.addFieldWithParams(context, root, position, fieldView, field)
			UIFactory.Helpers.applyFieldLayoutParams(context, field)
			return successfullyCreated
		}
	}

	init {
		chatMessage = ChatMessage(tdField)
		tdField.view = this

		var view = inflate(getContext(), R.layout.gardafen_messaging_participant_join, this)
		var title: TextView = view.findViewById<TDTextView>(R.id.participantJoinTitle)
		var text: TextView = view.findViewById<TDTextView>(R.id.participantJoinText)

		title.text = tdField.title
		text.text = tdField.text

		TDFont.setFont(title, TDFonts.regularFont().withSmallBodySize(context))
		TDFont.setFont(text, TDFonts.regularFont().withSmallBodySize(context))

		text.setTextColor(ColorUtils.colorForColorString(context, tdField.textColor))

		val titleColor = Misc.fieldDataObject(tdField, "title_color")

		// The title color is overridden only when field data holds a string under title_color;
		// otherwise the layout's color stays.
		if (titleColor is String) {
			title.setTextColor(ColorUtils.colorForColorString(context, titleColor))
		}

		val participantJSON = Misc.fieldDataObject(tdField, "participant")

		// A missing or non-object participant entry leaves participant null and the avatar
		// untouched.
		if (participantJSON is JSONObject) {
			val participant = ChatParticipant.fromJson(participantJSON)
			setAvatarImage(participant)
			this.participant = participant
		}

		tdField.view = this

		setUpAccessibility()
	}
}
