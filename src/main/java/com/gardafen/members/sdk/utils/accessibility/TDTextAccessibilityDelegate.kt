/*
 * Accessibility delegate for a TextView whose announced role depends on click listeners. When the
 * view has one, its text becomes the title prefix and a role name and action hint are supplied;
 * otherwise each of these returns null. Separately, the isActionable callback decides whether the
 * node reports Button's class name.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import kotlin.jvm.JvmOverloads

open class TDTextAccessibilityDelegate @JvmOverloads constructor(
    view: TextView,
    private val isActionable: () -> Boolean = { false },
) : BaseAccessibilityDelegate<TextView>(view) {
    override fun notifyInitializeAccessibilityNodeInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)
        // isActionable is checked on every node-info initialization, so its answer can change over
        // the view's lifetime. With the default of false, the class name is left as super set it.
        if (isActionable.invoke()) {
            info.className = Button::class.qualifiedName
        }
    }

    override fun getTitlePrefix(): String? {
        return if (accessibleView.hasOnClickListeners()) accessibleView.text?.toString() else null
    }

    override fun getLocalizedRoleName(): String? {
        return if (accessibleView.hasOnClickListeners()) "button".localized() else null
    }

    override fun getLocalizedRoleActionDescription(): String? {
        return if (accessibleView.hasOnClickListeners()) "Double tap to activate.".localized() else null
    }

    companion object {
        const val COLLAPSIBLE_LINK_TAG = "collapsible_link"
    }
}
