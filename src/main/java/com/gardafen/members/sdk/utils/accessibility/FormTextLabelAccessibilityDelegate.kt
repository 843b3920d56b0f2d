package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.containsLinkInTitle
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.FormTextLabelTextView

/**
 * View accessibility delegate for a FormTextLabelTextView view
 */
class FormTextLabelAccessibilityDelegate @JvmOverloads constructor(
    view: FormTextLabelTextView,
    field: Field?, isActionable: () -> Boolean = { false }
) : FieldAccessibilityDelegate<FormTextLabelTextView>(view, field, isActionable) {

    private val isLongClickable = field?.let{
        val links = it.links
        val titleLinks = it.title != null && !links.isNullOrEmpty() && links.any { link ->
            if (link.url != "http://bold") it.containsLinkInTitle(link)
            else false
        }
        titleLinks || (links?.size ?: 0) > 1
    } ?: false

    init {
        // The views should be accessible by default
        // Will handle accessibility on per lint basis
        // During onInitializeAccessibilityNodeInfo
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * Provides a title prefix to append to the view accessibility label
     * Check if the field has an accessibility label, otherwise use the title unless it is HTML, Markdown or a link
     * If not, set the text view text
     * If not, set the field name
     * If still blank, use the text of the field's label view
     *
     * @return a string to append to the view accessibility label
     */
    override fun getTitlePrefix(): String? {
            // Order: explicit accessibility label, then the title unless the field is HTML,
            // Markdown or a link, then the view text, then the field name.
            var title = field?.accessibilityLabel?.takeIf { it.isNotEmpty() }
                ?: field?.let {
                    val title = it.title
                    val params = it.params
                    val isAltTagOnly = params?.contains("TDFieldOptionHTML") == true
                            || params?.contains("TDFieldOptionMarkdown") == true
                            || params?.contains("TDFieldOptionIsLink") == true
                    if (isAltTagOnly) null else title?.takeIf { it.isNotEmpty() }
                }
                ?: accessibleView.text?.toString()?.takeIf { it.isNotEmpty() }
                ?: field?.name
            // A blank result falls back to the text of field.view, but only when that view is a
            // FormTextLabelTextView.
            if (title.isNullOrBlank()) {
                field?.view?.let {
                    if (it is FormTextLabelTextView) {
                        title = it.text.toString()
                    }
                }
            }
            // A blank title is reported as null rather than an empty string.
            return title?.takeIf { it.isNotBlank() }
        }

    /**
     * Provides a role name to be used when populating view accessibility role description.
     * Set the role of each field to button if it has an action, a click listener or is actionable
     *
     * @return string for role name
     */
    override fun getLocalizedRoleName(): String? {
            return field?.takeIf { it.action != null || it.clickActionListener != null || isActionable() }?.let {
                "button".localized()
            }
        }

    /**
     * Provides a role action description to be used when populating view accessibility role description
     * if the field has an action, set the default description to double tap to activate
     * if the field is long clickable, provide an description of how to trigger the long click
     * if the view belongs to a date picker field, describe how to change the dropdown selection
     * In all other cases the role action description should remain empty
     *
     * @return string for role action description
     */
    override fun getLocalizedRoleActionDescription(): String? {
            val field = field
            // A titled field with exactly one link whose string equals the text, ignoring case,
            // acts as that link, so it is treated like a button.
            val isActionable = field?.let {
                it.action != null || it.clickActionListener != null
                        || (it.title != null && !it.links.isNullOrEmpty() && it.links.size == 1
                        && it.links[0].string.equals(it.text.toString(), ignoreCase = true))
            } ?: false
            // True only when the grandparent is a FormTextFieldContainer whose field has the date
            // picker option.
            val isInputCanceled = accessibleView.parent?.parent
                ?.let { it as? FormTextFieldContainer }?.field
                ?.let { f -> f.params?.contains("TDFieldOptionDatePicker") == true} == true
            // Priority is actionable, then long clickable, then date picker; only the first match
            // is described.
            val description = when {
                isActionable -> {
                    "Double tap to activate".localized()
                }
                isLongClickable -> {
                    "Double tap and hold for links menu".localized()
                }
                isInputCanceled -> {
                    "Double tap to change %s dropdown selection".localized(getLocalizedTitle() ?: "")
                }
                else -> {
                    null
                }
            }
            return description
        }

    /**
     * Sets the long clickable state of the host when the view is tappable for TalkBack and has a field
     *
     * @param host the FormTextLabelTextView view
     * @param info accessibility node info to set
     */
    override fun onHandleInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onHandleInitializeAccessibilityNodeInfo(host, info)
        // Long-click state is changed only for tappable views with a field; otherwise the host
        // keeps whatever state it had.
        if (accessibleView.isTappableForTalkback() && field != null) {
            if (isLongClickable) {
                host.isLongClickable = true
            } else {
                host.isLongClickable = false
                // Cancels a press already in progress so it cannot trigger a long click after long
                // click has been turned off.
                host.cancelLongPress()
            }
        }
    }

}
