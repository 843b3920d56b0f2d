/*
 * Adds a swipe-right hint for details to the checkbox delegate's double-tap hint.
 */
package com.gardafen.members.sdk.utils.accessibility.formcell

import android.view.View
import android.widget.TextView

import com.gardafen.members.sdk.views.FormCellWithCheckMultiple

/**
 * Used to customize the behavior of the accessibility features for the [FormCellWithCheckMultiple].
 */
internal class FormCellWithCheckMultipleAccessibilityDelegate(
        view: FormCellWithCheckMultiple,
        label: TextView,
        checkButton: View
) : FormCellWithCheckAccessibilityDelegate(view, label, checkButton) {

    override fun getLocalizedRoleActionDescription(): String {

        // For example, with the base hint as "Double tap to activate.", the result is "Double tap
        // to activate. Swipe right for details.", joined with a single space.
        return super.getLocalizedRoleActionDescription() + " " + "Swipe right for details.".localized()
    }
}
