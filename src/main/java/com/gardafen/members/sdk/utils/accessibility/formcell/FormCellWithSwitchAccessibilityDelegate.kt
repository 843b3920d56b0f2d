/*
 * Announces a switch form cell as a switch whose spoken state follows the checked state of the
 * given Switch.
 */
package com.gardafen.members.sdk.utils.accessibility.formcell

import android.annotation.SuppressLint
import android.widget.Switch
import android.widget.TextView

import com.gardafen.members.sdk.views.FormCellWithSwitch

import kotlin.reflect.KClass

/**
 * Used to customize the accessibility behavior of the [FormCellWithSwitch].
 */
@SuppressLint("UseSwitchCompatOrMaterialCode")
internal class FormCellWithSwitchAccessibilityDelegate(
        view: FormCellWithSwitch,
        label: TextView,
        private val switch: Switch
) : FormCellBaseAccessibilityDelegate<FormCellWithSwitch>(view, label) {

    /**
     * Makes the node report Switch as its class.
     */
    override val clazz: KClass<*> = Switch::class

    override fun getLocalizedRoleName(): String? {

        return "switch".localized()
    }

    override fun getLocalizedDescription(): String? {

        // Reads isChecked on each call, so checked gives "selected" and unchecked gives "not
        // selected", both localized.
        return if (switch.isChecked) "selected".localized() else "not selected".localized()
    }
}
