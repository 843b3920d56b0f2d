/*
 * Supplies the spoken text for a message detail cell: a Collapsed or Expanded prefix, the
 * localized role "row", a description built from the row's labels, and a double-tap hint that
 * follows the cell's collapsed state. Accessibility events are handled, and the node is reported
 * as a Button, only while the cell is collapsed.
 */
package com.gardafen.members.sdk.utils.accessibility.message

import android.view.View
import android.widget.Button
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.data.rows.TableRowData
import com.gardafen.members.sdk.utils.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.views.rows.MessageDetailGenericCellView

class MessageDetailCellAccessibilityDelegate(view: MessageDetailGenericCellView, private val rowData: TableRowData) : BaseAccessibilityDelegate<MessageDetailGenericCellView>(view) {

    // MARK: - accessibility
    override fun getShouldHandleAccessibilityEvents(view: MessageDetailGenericCellView): Boolean = view.collapsed


    override fun notifyInitializeAccessibilityNodeInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        // Calling super first lets the Button class name set below take the last word.
        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)

        // Report the collapsed cell as a button to accessibility services.
        if (accessibleView.collapsed) {
            info.className = Button::class.qualifiedName
        }
    }

    override fun getTitlePrefix(): String? {
            return if (accessibleView.collapsed) {
                localized("Collapsed")
            } else {
                localized("Expanded")
            }
        }

    override fun getLocalizedRoleName(): String? = localized("row")

    /**
     * For example, nameLabel "Fees" and subLabel "Due" give "Fees. Due".
     */
    override fun getLocalizedDescription(): String = rowData.nameLabel + ". " + rowData.subLabel

    override fun getLocalizedRoleActionDescription(): String? {
            // A collapsed cell yields the key "Double tap to  expand". An expanded cell whose
            // lower sub label is not blank yields "Double tap to  collapse. Swipe right for
            // details". A blank localized result becomes null.
            var string = if (accessibleView.collapsed) {
                "expand"
            } else {
                "collapse"
            }

            // If the cell is expanded and we have content, add that to the description
            if (!accessibleView.collapsed && !rowData.subLabelLower.isBlank()) {
                string += ". Swipe right for details"
            }

            return ((localized("Double tap to  $string")?.ifBlank { null })?.ifBlank { null })
        }

}
