/*
 * Gives every form cell's delegate the same accessibility base: the label text becomes the title
 * prefix, the node class name comes from the subclass's clazz, and the role action hint is a
 * localized double-tap instruction.
 */
package com.gardafen.members.sdk.utils.accessibility.formcell

import android.view.View
import android.widget.TextView

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

import com.gardafen.members.sdk.utils.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.views.FormCellBase

import kotlin.reflect.KClass

/**
 * Abstract base class used to customize the accessibility behavior of a [FormCellBase].
 */
internal abstract class FormCellBaseAccessibilityDelegate<V: FormCellBase>(
        view: V,
        private val label: TextView
) : BaseAccessibilityDelegate<V>(view) {

    override fun getTitlePrefix(): String? {

        return label.text?.toString()
    }

    override fun notifyInitializeAccessibilityNodeInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {

        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)

        // Set after the base listeners run, so this class name replaces any earlier one;
        // subclasses change it only through clazz.
        info.className = clazz.qualifiedName
    }

    protected abstract val clazz: KClass<*>

    override fun getLocalizedRoleActionDescription(): String? {

        // Goes through the localized extension, which subclasses can override.
        return "Double tap to activate.".localized()
    }
}
