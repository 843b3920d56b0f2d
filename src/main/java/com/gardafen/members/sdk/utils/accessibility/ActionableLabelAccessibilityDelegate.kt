/*
 * Builds spoken text for a field's label view, which may hold a nested label text view. The init
 * block makes the outer view the one element TalkBack reads and hides the nested label from it.
 * The overridden hooks supply the text: the prefix adds a fax heading, and the suffix picks the
 * first non-blank label text. Role and action text depend on whether the field has an action, a
 * click listener or links.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.containsLinkInTitle
import com.gardafen.members.sdk.views.FormTextLabelTextView

class ActionableLabelAccessibilityDelegate(
    view: View,
    field: Field?,
    private val nestedLabel: FormTextLabelTextView?,
)
    : FieldAccessibilityDelegate<View>(view, field) {

    // True when the single link spans the whole text of the nested label
    private val Field.isFullyLinked: Boolean
        get() = title != null
                && links?.isNotEmpty() == true
                && nestedLabel != null
                && links?.count() == 1
                && links?.first()?.string.equals(nestedLabel.text.toString(), ignoreCase = true)

    init {
        // The outer view and the nested label are flagged in opposite ways, so accessibility
        // services see one node whose description comes from this delegate.
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        nestedLabel?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * The base title is null whenever the prefix is null, so the suffix is spoken only for fields
     * whose params contain the fax option.
     */
    override fun getTitlePrefix() = field?.let {
        if (it.params.contains("TDFieldOptionLabelFax")) {
            localized("Fax number") + "\n"
        } else {
            null
        }
    }


    override fun getTitleSuffix() = field?.run {
        val candidates = listOf(
            accessibilityLabel,
            this.title,
            nestedLabel?.text?.toString(),
            name,
            (view as? FormTextLabelTextView)?.text?.toString()
        )

        // Candidates are tried in the listed order. For example, a blank accessibilityLabel and a
        // title of "Phone" give "Phone". If every candidate is null or blank, the suffix is null.
        candidates.find { !it.isNullOrBlank() }?.takeIf { it.isNotBlank() }
    }

    override fun getLocalizedRoleName() = field?.run {
        // This returns null, so no role is spoken, when the field is null or has neither an action
        // nor a click listener.
        if (action != null|| clickActionListener != null) {
            localized("button")
        } else {
            null
        }
    }

    /**
     * The branches are checked in order. Because && binds tighter than ||, having more than one
     * link gives the links-menu hint even when the title is null. A single link with text equal to
     * the nested label's text, ignoring case, counts as fully linked and gives the activate hint.
     */
    override fun getLocalizedRoleActionDescription(): String? {
        return field?.run {
            if (action != null || clickActionListener != null) {
                localized("Double tap to activate")
            } else if (isFullyLinked) {
                localized("Double tap to activate")
            } else if (
                title != null
                && links?.isNotEmpty() == true
                && links?.any { link ->
                    link.url != "http://bold" && this.containsLinkInTitle(link)
                } == true || links?.count()?:0 > 1
            ) {
                localized("Double tap and hold for links menu")
            } else {
                null
            }
        }
    }
}
