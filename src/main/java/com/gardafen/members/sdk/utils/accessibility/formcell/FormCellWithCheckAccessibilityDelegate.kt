/*
 * Announces a check-style form cell as a checkbox whose spoken state follows the selected flag of
 * a separate check view given at construction.
 */
package com.gardafen.members.sdk.utils.accessibility.formcell

import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import com.gardafen.members.sdk.views.FormCellWithCheck

import kotlin.reflect.KClass

/**
 * Used to customize the behavior of the accessibility features for the [FormCellWithCheck].
 */
internal open class FormCellWithCheckAccessibilityDelegate(
        view: FormCellWithCheck,
        label: TextView,
        private val checkButton: View
) : FormCellBaseAccessibilityDelegate<FormCellWithCheck>(view, label) {

    /**
     * Makes the node report CheckBox as its class, through the base delegate's node
     * initialization.
     */
    override val clazz: KClass<*> = CheckBox::class

    override fun getLocalizedRoleName(): String? {

        return "checkbox".localized()
    }

    override fun getLocalizedDescription(): String? {

        // Reads isSelected on each call, so the announcement follows the check view's current
        // selected state rather than any checked property.
        return if (checkButton.isSelected) "selected".localized() else "not selected".localized()
    }
}
