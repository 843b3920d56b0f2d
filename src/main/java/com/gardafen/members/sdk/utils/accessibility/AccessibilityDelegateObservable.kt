/*
 * Keeps two lists of callbacks, one for accessibility event initialization and one for node info
 * initialization, and passes each call on to them. Implementers supply both mutable lists. The add
 * methods append to them, and the notify methods call every registered listener in the order it
 * was added, with the same host and event or info. Adding a listener twice makes it run twice.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

interface AccessibilityDelegateObservable {
    val onInitializeAccessibilityEventListeners: MutableList<(View, AccessibilityEvent) -> Unit>

    val onInitializeAccessibilityNodeInfoListeners: MutableList<(View, AccessibilityNodeInfoCompat) -> Unit>

    fun addOnInitializeAccessibilityEventListener(listener: (view: View, event: AccessibilityEvent) -> Unit) {
        onInitializeAccessibilityEventListeners.add(listener)
    }

    fun addOnInitializeAccessibilityNodeInfoListener(listener: (view: View, info: AccessibilityNodeInfoCompat) -> Unit) {
        onInitializeAccessibilityNodeInfoListeners.add(listener)
    }

    fun notifyInitializeAccessibilityEventListeners(
        host: View,
        event: AccessibilityEvent
    ) {
        onInitializeAccessibilityEventListeners.forEach {
            it.invoke(host, event)
        }
    }
    fun notifyInitializeAccessibilityNodeInfoListeners(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        onInitializeAccessibilityNodeInfoListeners.forEach {
            it.invoke(host, info)
        }
    }
}
