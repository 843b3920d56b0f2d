/*
 * Builds a horizontal row of rule, title and rule, all in the field's text colour, and the init
 * block does all of that layout. The companion's create inserts a new row into a root view at a
 * given position. createDefaultField supplies a Field of this type with a localized title and grey
 * text, for callers that have no field of their own.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.StringUtils

/**
 * The "new messages" line of a message room: the field's title between two rules, placed above
 * the first unread message.
 */
@SuppressLint("ViewConstructor")
class UnreadMessageView(context: Context, field: Field) : LinearLayout(context) {

    init {
        // Registers this view on the field, so code holding the field can reach the row built from
        // it.
        field.view = this
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val color = ColorUtils.colorForColorString(context, field.textColor)
        val margin = resources.getDimensionPixelSize(R.dimen.gardafen_general_half_horizontal_margin)
        // Width 0 with weight 1 on both rules makes them share equally the space left after the
        // title, which keeps the title centred.
        addView(rule(color), LayoutParams(0, resources.getDimensionPixelSize(R.dimen.gardafen_general_separator), 1f))
        addView(TextView(context).apply {
            text = field.title
            setTextColor(color)
            TDFont.setFont(this, TDFonts.chatBubbleTimestampFont())
            setPadding(margin, 0, margin, 0)
        })
        addView(rule(color), LayoutParams(0, resources.getDimensionPixelSize(R.dimen.gardafen_general_separator), 1f))
        // The row sets its own layout params: full parent width, with the half margin on all four
        // sides.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            setMargins(margin, margin, margin, margin)
        }
    }

    private fun rule(color: Int) = View(context).apply { setBackgroundColor(color) }

    companion object {
        const val TYPE = "unread_message"

        /**
         * Inserted as it is at position, so the caller finds it at that index.
         */
        fun create(context: Context, root: ViewGroup, field: Field, position: Int): Boolean {
            UIFactory.Helpers.addToRootView(UnreadMessageView(context, field), root, position)
            return true
        }

        fun createDefaultField(): Field = Field().apply {
            type = TYPE
            name = TYPE
            // Falls back to an empty title when localization returns null.
            title = StringUtils.localized("Unread messages") ?: ""
            textColor = "gray"
        }
    }
}
