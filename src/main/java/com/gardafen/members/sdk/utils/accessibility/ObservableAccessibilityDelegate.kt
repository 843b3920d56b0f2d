/*
 * Forwards the two AccessibilityDelegateCompat initialization callbacks to listener lists. Each
 * override first lets the base delegate fill in the event or node info, then calls the matching
 * notify method, so listeners see data that is already initialized. Subclasses can override those
 * notify methods to adjust the result after listeners run.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * A base Accessibility Delegate that notifies all [AccessibilityDelegateObservable] listeners when methods are called.
 * */
open class ObservableAccessibilityDelegate : AccessibilityDelegateCompat(), AccessibilityDelegateObservable {

    /**
     * Listeners receive the host View as their receiver. Because the list is mutable, callers can
     * add or remove listeners on this delegate.
     */
    override val onInitializeAccessibilityEventListeners = mutableListOf<View.(AccessibilityEvent) -> Unit>()
    override val onInitializeAccessibilityNodeInfoListeners =
        mutableListOf<(View, AccessibilityNodeInfoCompat) -> Unit>()

    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        // The base call comes first, so listeners work on an event already filled in for the host.
        super.onInitializeAccessibilityEvent(host, event)
        notifyInitializeAccessibilityEventListeners(host, event)
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        // The base call comes first, so the notify step can overwrite fields such as the class
        // name that the default initialization set.
        super.onInitializeAccessibilityNodeInfo(host, info)
        notifyInitializeAccessibilityNodeInfoListeners(host, info)
    }
}
