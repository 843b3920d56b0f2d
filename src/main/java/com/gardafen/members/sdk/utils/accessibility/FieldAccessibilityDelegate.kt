/*
 * Adds a field to the base delegate. After the registered node-info listeners run, the node is
 * marked as a Button when the field has an action, a click listener, or isActionable returns true.
 * It is marked as a heading when the field's params contain the heading option. With a null field,
 * only the listeners run.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.data.Field

open class FieldAccessibilityDelegate<V: View>(
    accessibleView: V,
    protected val field: Field?,
    protected val isActionable: () -> Boolean = { true },
) : BaseAccessibilityDelegate<V>(accessibleView) {

    override fun notifyInitializeAccessibilityNodeInfoListeners(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)
        field?.run {
            if (action != null || clickActionListener != null || isActionable()) {
                info.className = Button::class.qualifiedName
             }
            if (params?.contains("TDFieldOptionHeading") == true) {
                info.isHeading = true
            }
        }
    }
}
