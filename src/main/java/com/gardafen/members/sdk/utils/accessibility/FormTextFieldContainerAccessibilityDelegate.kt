package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.FormTextLabelTextView

/**
 * View accessibility delegate for a FormTextFieldContainer view
 */
class FormTextFieldContainerAccessibilityDelegate(view: FormTextFieldContainer, field: Field?) : FieldAccessibilityDelegate<FormTextFieldContainer>(view, field, { false }) {

    /* Screenreader should know when the field is actionable, Dropdown */
    private val text: String
        get() = accessibleView.text

    // Date picker fields count as dropdowns even without options, so they get the dropdown role
    // and descriptions.
    private val isDropdown: Boolean
        get() =  !this.field?.options.isNullOrEmpty() || this.field?.params?.contains("TDFieldOptionDatePicker") ?: false

    /**
     * Checks if view is in error state by checking visibility of errorView
     */
    private val isInErrorState: Boolean
        get() = accessibleView.errorView.visibility == View.VISIBLE

    /**
     * Whether the field has options
     */
    private val doesFieldHaveOptions: Boolean
        get() = !this.field?.options.isNullOrEmpty()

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
     * Provides a role name to be used when populating view accessibility role description
     *
     * @return string for role name
     */
    override fun getLocalizedRoleName(): String? = if (!isDropdown) localized("field") else null

    /**
     * Provides a role action description to be used when populating view accessibility role description
     *
     * @return string for role action description
     */
    override fun getLocalizedRoleActionDescription(): String? {
            return when {
                // An error on a field with options takes precedence over the blank or selected
                // wording; a date picker in error without options falls through to the dropdown
                // cases.
                isInErrorState && !field?.options.isNullOrEmpty() ->
                    localized("Double tap to activate.")

                isDropdown && text.isBlank() ->
                    localized("Double tap to activate.")

                isDropdown ->
                    localized("Double tap to change selection.")

                else ->
                    localized("Swipe right for input.")
            }
        }

    /**
     * Provides a description to be used when populating view accessibility description
     * If view is in error state, provide the error text as enhanced contextual information
     * If view is dropdown type & empty, provide contextual description.
     * If view is dropdown type & not empty, provide contextual description using field text.
     *
     * @return string for accessibility description
     */
    override fun getLocalizedDescription(): String? {
            // In error state the hint is kept and the error text appended; for dropdowns the hint
            // is replaced by the selection text.
            var description = localizedHint ?: ""
            if (isInErrorState) {
                description += ". " + "Invalid entry.".localized()
            } else if (isDropdown) {
                if (!text.isBlank()) {
                    description = "Dropdown.".localized() + " " +
                            "%s selected.".localized(text)
                } else {
                    description = "Dropdown.".localized() ?: ""
                }
            }
            // additionalDescription is either empty or ends in ". ", so it can be prefixed without
            // a separator.
            return additionalDescription + description
        }

    var additionalDescription: String = ""
    set(value) {
        // Normalizes to empty or a sentence ending in ". ": " Required " becomes "Required. ",
        // "Done." becomes "Done. ", and blank becomes "".
        field = value.trim().let {
            val additional = if (it.isBlank()) "" else it
            additional.takeIf { additional.isBlank() }
                ?: additional.takeIf { additional.endsWith(".") }?.let { "$additional " }
                ?: "$additional. "
        }
    }

    // Private methods
    private val localizedHint: String?
        get() {
            // Returns null when there is no helper text; date patterns are normalized before being
            // placed in the format sentence.
            val text = accessibleView.labelView?.helperText?.toString()?.trim()?.takeIf { it.isNotBlank() }
                        ?.let(StringUtils::normalizeDateFormat)
                    ?: return null

            return "Expected format %s.".localized(text)
        }


}
