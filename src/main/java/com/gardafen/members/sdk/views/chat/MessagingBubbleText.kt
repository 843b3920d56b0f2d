/*
 * Builds a vertical column in the attachment container: a styled text view from the field, then
 * one row per ChatActionData. actionRows pairs each data object with its row. The enable, disable
 * and update methods change that shared list or its data before applyActionStates copies each
 * isEnabled flag onto its row. Taps go through the one actionClickListener set by setActionClick.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.LinearLayout
import android.widget.TextView
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.message.ChatActionData
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.TooltipManager
import com.gardafen.members.sdk.views.TDTextView

/**
 * Message room bubble for system, auto-response and action-list messages: the message text and,
 * below it, one tappable row per action of the message data.
 */
@SuppressLint("ViewConstructor")
class MessagingBubbleText(context: Context, field: Field, controller: BaseViewController) :
    BaseMessagingBubble(context, field, controller) {

    // Assigned in configureView, which the base constructor calls, so they have no initializer
    // that would reset them afterwards.
    private lateinit var container: LinearLayout
    /**
     * Keeping each data object with its row lets a state set on the data reach the matching row,
     * and lets updateMessage remove exactly these rows.
     */
    private lateinit var actionRows: MutableList<Pair<ChatActionData, TextView>>
    private var actionClickListener: ((Action) -> Unit)? = null

    override fun configureView() {
        container = findViewById(R.id.llAttachmentMainContainer)
        container.orientation = LinearLayout.VERTICAL
        val textView = TDTextView(context, null)
        textView.text = field.text
        if (!field.textColor.isNullOrEmpty()) {
            textView.setTextColor(ColorUtils.colorForColorString(context, field.textColor))
        }
        TDFont.setFont(textView, TDFonts.regularFont())
        val padding = resources.getDimensionPixelSize(R.dimen.gardafen_general_half_horizontal_margin)
        textView.setPadding(padding, padding, padding, padding)
        if (!field.color.isNullOrEmpty()) {
            ColorUtils.setButtonBackground(textView, ColorUtils.colorForColorString(context, field.color), true)
        }
        container.addView(textView)
        // The list is created before showActions, because showActions starts by clearing the rows
        // of any earlier call.
        actionRows = mutableListOf()
        showActions(chatMessage.data.getActionsData())
    }

    private fun showActions(actions: List<ChatActionData>?) {
        // Only the action rows are removed; the message text view from configureView stays at the
        // top of the container.
        actionRows.forEach { container.removeView(it.second) }
        actionRows.clear()
        actions?.forEach { data ->
            val row = TDTextView(context, null)
            // The label is text, then actionText, with a space only when text is non-empty; text
            // Pay and actionText now give Pay now, each part coloured by its own span.
            val label = SpannableStringBuilder(data.text.orEmpty())
            data.textColor?.takeIf { it.isNotEmpty() }?.let {
                label.setSpan(ForegroundColorSpan(ColorUtils.colorForColorString(context, it)), 0, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (!data.actionText.isNullOrEmpty()) {
                if (label.isNotEmpty()) label.append(" ")
                val start = label.length
                label.append(data.actionText)
                label.setSpan(ForegroundColorSpan(ColorUtils.colorForColorString(context, data.actionTextColor)), start, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            row.text = label
            TDFont.setFont(row, TDFonts.regularFont())
            val padding = resources.getDimensionPixelSize(R.dimen.gardafen_general_half_horizontal_margin)
            row.setPadding(padding, padding, padding, padding)
            // A tap does nothing when the data has no action or setActionClick has not been called
            // yet.
            row.setOnClickListener { data.action?.let { action -> actionClickListener?.invoke(action) } }
            // Only a non-empty tooltip text adds a long press, and returning true marks the long
            // press as handled.
            data.tooltipData?.text?.takeIf { it.isNotEmpty() }?.let { tip ->
                row.setOnLongClickListener {
                    TooltipManager(context).showToolTip(row, tip, true)
                    true
                }
            }
            container.addView(row)
            actionRows.add(data to row)
        }
        // Counted from the rows actually built, so a null action list gives 0.
        numberOfActions = actionRows.size
        applyActionStates()
    }

    /**
     * A row takes taps only while its data is enabled; a disabled row is dimmed.
     */
    private fun applyActionStates() {
        actionRows.forEach { (data, row) ->
            val enabled = data.isEnabled != false
            // Only an explicit false disables a row; a null isEnabled counts as enabled.
            row.isEnabled = enabled
            row.alpha = if (enabled) 1f else 0.5f
        }
    }

    fun setActionClick(listener: (Action) -> Unit) {
        actionClickListener = listener
    }

    fun enableActions() {
        actionRows.forEach { it.first.isEnabled = true }
        applyActionStates()
    }

    fun disableActions() {
        actionRows.forEach { it.first.isEnabled = false }
        applyActionStates()
    }

    /**
     * Disables every action except those whose type is listed.
     */
    fun disableActionsSafeFor(excludedActionTypes: Array<String>) {
        // An action with a null type, or no action at all, is not in the list, so its row is
        // disabled too; rows already disabled stay so.
        actionRows.forEach { (data, _) ->
            if (data.action?.type !in excludedActionTypes) data.isEnabled = false
        }
        applyActionStates()
    }

    /**
     * Each action takes the state its own isEnabled flag gives.
     */
    fun disableActionByDataFlag() {
        // No flag is changed here, so this only brings the rows in line with flags already set on
        // the data.
        applyActionStates()
    }

    /**
     * A message sent again under the same id replaces this bubble's actions with the new ones.
     */
    fun updateMessage(newChatMessage: ChatMessage) {
        // Only the actions are replaced; the message text keeps its configureView content, and the
        // new rows take their state from the new data.
        showActions(newChatMessage.data.getActionsData())
    }
}
