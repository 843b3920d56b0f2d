/*
 * Describes a subtitle form cell as a button whose title pairs the label with the current option,
 * and can drop the double-tap hint.
 */
package com.gardafen.members.sdk.utils.accessibility.formcell

import android.annotation.SuppressLint
import android.widget.Button
import android.widget.TextView

import com.gardafen.members.sdk.views.FormCellWithSubtitle

import kotlin.reflect.KClass

/**
 * Used to customize the accessibility behavior of a [FormCellWithSubtitle].
 *
 * Appends currentOption to the accessibility title.
 */
@SuppressLint("UseSwitchCompatOrMaterialCode")
internal class FormCellWithSubtitleAccessibilityDelegate(
        view: FormCellWithSubtitle,
        label: TextView,
        var shouldAnnounceActionDescription: Boolean = true
) : FormCellBaseAccessibilityDelegate<FormCellWithSubtitle>(view, label) {

    // Properties

    var currentOption: String? = null

    /**
     * Makes the node report Button as its class.
     */
    override val clazz: KClass<*> = Button::class

    override fun getTitlePrefix(): String {

        // With label "Color" and currentOption "Red" this gives "Color\nRed"; with no option set
        // it gives "Color\n".
        return super.getTitlePrefix() + "\n${currentOption ?: ""}"
    }

    /**
     * The flag is checked on every call, so setting it to false after construction makes this
     * return null instead of the double-tap hint.
     */
    override fun getLocalizedRoleActionDescription(): String? =
            if (shouldAnnounceActionDescription) super.getLocalizedRoleActionDescription() else null
}
