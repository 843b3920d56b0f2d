/*
 * Describes a call-to-action button to TalkBack using its field and a separate label TextView.
 * Handling is skipped while the button is disabled. Accessibility events are filled from the label
 * rather than the button, and the node is reported as a Button. The spoken title joins a call or
 * fax heading with the field title, or with the label text when the field has none.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.CallToActionButton
import android.widget.Button

class CallToActionButtonAccessibilityDelegate(
    view: CallToActionButton,
    field: Field?,
    private val label: TextView,
) : FieldAccessibilityDelegate<CallToActionButton>(view, field) {

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun getShouldHandleAccessibilityEvents(view: CallToActionButton)  = view.isEnabled

    override fun notifyInitializeAccessibilityNodeInfoListeners(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)
        // This is set after the listeners run, so it replaces any class name they set, whatever
        // the field holds.
        info.className = Button::class.qualifiedName
    }

    override fun dispatchPopulateAccessibilityEvent(
        host: View,
        event: AccessibilityEvent
    ): Boolean {
        // The event is filled only from the label, and the method returns false, reporting that
        // population did not complete.
        onPopulateAccessibilityEvent(host, event)
        return false
    }

    override fun onPopulateAccessibilityEvent(
        host: View,
        event: AccessibilityEvent
    ) {
        label.onPopulateAccessibilityEvent(event)
    }

    override fun getTitlePrefix(): String? {
        // For example, a field with the call option and title "Support" gives "Call number \n
        // Support". Without a matching option the heading is empty, leaving " \n Support". A blank
        // title gives no title at all.
        val title = field?.title ?: label.text?.toString()
        val labelPrefix = field?.params?.let {
            when {
                it.contains("TDFieldOptionButtonCall") -> {
                    localized("Call number")
                }
                it.contains("TDFieldOptionButtonFax") -> {
                    localized("Fax number")
                }
                else -> ""
            }
        }.orEmpty()
        return title?.takeIf {
            it.isNotBlank()
        }?.let {
            "$labelPrefix \n $it"
        }
    }

    /**
     * An "alert" action type is spoken as "Dimmed". Any other type, or a null field, gets the
     * activate hint.
     */
    override fun getLocalizedRoleActionDescription() = field?.let {
        if (it.action?.type == "alert") {
            localized("Dimmed")
        } else {
            localized("Double tap to activate")
        }
    } ?: localized("Double tap to activate")

    override fun getLocalizedRoleName() = localized("button")
}
