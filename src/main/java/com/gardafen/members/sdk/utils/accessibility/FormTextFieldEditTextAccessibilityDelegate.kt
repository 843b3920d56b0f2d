package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.FormTextFieldEditText

/**
 * View accessibility delegate for a FormTextFieldEditText view
 */
class FormTextFieldEditTextAccessibilityDelegate(private val activity: ActivityBase,
                                                 private val containerView: FormTextFieldContainer,
                                                 view: FormTextFieldEditText,
                                                 field: Field?) : FieldAccessibilityDelegate<FormTextFieldEditText>(view, field) {

    /**
     * Checks if view is in error state by checking visibility of errorView
     */
    private val isInErrorState: Boolean
        get() = containerView.errorView.visibility == View.VISIBLE

    /**
     * Provides a title prefix to be used when populating view accessibility title
     * Returns title, text, or field name in order
     *
     * @return string title prefix
     */
    override fun getTitlePrefix(): String? {
            val field = field ?: return null

            return field.title?.takeIf { it.isNotBlank() }
                    ?: field.text?.takeIf { it.isNotBlank() }
                    ?: field.name?.takeIf { it.isNotBlank() }
        }

    /**
     * Provides a description to be used when populating view accessibility description
     * If view is in error state, provide the invalid entry text
     * If field is empty, provide the blank label
     * If field is filled out, provide the text value
     * If field is a password field, provide the character length
     *
     * @return string for accessibility description
     */
    override fun getLocalizedDescription(): String? {
            // A non-empty hint is followed by a separator so the state text reads as a new
            // sentence.
            var description = localizedHint?.let {
                if (it.isEmpty()) "" else it + ". "
            } ?: ""

            // Error state is checked first, so a filled but invalid field reports "Invalid entry."
            // rather than its value.
            description = if (containerView.errorView.visibility == View.VISIBLE)
                description + "Invalid entry.".localized()
            else if (accessibleView.text.isNullOrEmpty()) description + "Blank".localized()
            else {
                val paramFieldPassword = "TDFieldOptionPassword"
                val isPasswordField = field?.params?.contains(paramFieldPassword)  ?: false
                // Password fields drop the hint and report only the length, so the value is never
                // spoken: "secret" yields "Value: 6 characters".
                if (isPasswordField)
                    "Text masked".localized() + ". " +
                            "Value: %s characters".localized(accessibleView.text.length)
                else description + "Value: %s".localized(accessibleView.text)
            }
            return description
        }

    /**
     * Provides the expected format hint taken from the label helper text
     *
     * @return string for the expected format hint
     */
    private val localizedHint: String?
        get() {
            val text = containerView.labelView?.helperText?.toString()?.trim()?.takeIf { it.isNotBlank() }
                    ?.let { StringUtils.normalizeDateFormat(it) }
                    ?: return null;

            return "Expected format %s.".localized(text)
        }

    /**
     * Provides a role name to be used when populating view accessibility role description
     *
     * @return string for role name
     */
    override fun getLocalizedRoleName(): String? {
            return "Input box".localized()
        }

    override fun onHandleInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onHandleInitializeAccessibilityNodeInfo(host, info)
        // Cleared after super so the node carries only the description built here, not the raw
        // field text, which could include a password.
        info.text = null
    }
}
