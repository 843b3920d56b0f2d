package com.gardafen.members.sdk.views.chat

import android.view.View
import com.gardafen.members.sdk.utils.accessibility.BaseAccessibilityDelegate

/**
 * Reads a chat bubble as one node: the sender, then the message text and time, then how many
 * actions it offers.
 */
class MessageBubbleAccessibilityDelegate(
    view: View,
    private val text: String?,
    private val participantName: String?,
    private val numberOfActions: Int,
    private var timestampText: String?
) : BaseAccessibilityDelegate<View>(view) {

    /**
     * The bubble formats its time after the delegate exists, so it is handed over here.
     */
    fun setTimestamp(timestamp: String?) {
        timestampText = timestamp
    }

    override fun getTitlePrefix(): String? = participantName?.ifBlank { null }

    override fun getLocalizedDescription(): String? =
        listOfNotNull(text, timestampText).filter { it.isNotBlank() }.joinToString(DOT_SPACE).ifBlank { null }

    override fun getLocalizedRoleActionDescription(): String? =
        if (numberOfActions > 0) localized("%d actions", numberOfActions) else null
}
