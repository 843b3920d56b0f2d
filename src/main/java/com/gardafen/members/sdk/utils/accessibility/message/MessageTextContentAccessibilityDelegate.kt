/*
 * Supplies spoken text for a text view inside a message detail cell, keyed on the parent cell's
 * collapsed state. The base class also receives that state as a lambda, read on each call. An
 * empty or blank result falls back to the base class's text.
 */
package com.gardafen.members.sdk.utils.accessibility.message

import android.widget.TextView
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.utils.accessibility.TDTextAccessibilityDelegate
import com.gardafen.members.sdk.views.rows.MessageDetailGenericCellView

class MessageTextContentAccessibilityDelegate(view: TextView, private val parentCellView: MessageDetailGenericCellView) : TDTextAccessibilityDelegate(view, { parentCellView.collapsed }) {
    override fun getTitlePrefix(): String? {
            // When expanded, the name label speaks its content description and any other view
            // speaks its text. A collapsed cell uses no title of its own.
            var title = if (!parentCellView.collapsed) {
                when (accessibleView.id) {
                    R.id.common_row_name_label -> accessibleView.contentDescription?.toString()
                    else -> accessibleView.text?.toString()
                }
            } else {
                null
            }
            if (title.isNullOrEmpty()) {
                title = super.getTitlePrefix()
            }

            return ((title)?.ifBlank { null })?.ifBlank { null }
        }

    override fun getLocalizedRoleActionDescription(): String? {
            // The order of cases matters: a collapsed cell always offers "expand" whatever the
            // view's id or tag. The name label check comes before the collapsible_link tag check.
            var ret = when {
                parentCellView.collapsed -> localized("Double tap to expand.")
                accessibleView.id == R.id.common_row_name_label -> localized("Swipe right for details.") + " " + localized("Double tap to collapse.")
                accessibleView.tag == "collapsible_link" -> localized("Double tap to activate.")
                else -> localized("Swipe right for next.") + " " + localized("Double tap to collapse.")
            }

            if (ret.isNullOrBlank()) {
                ret = super.getLocalizedRoleActionDescription()
            }

            return (ret?.ifBlank { null })?.ifBlank { null }
        }
}
