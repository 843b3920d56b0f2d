@file:JvmName("AccessibilityUtils")

package com.gardafen.members.sdk.utils.extensions

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat
import androidx.core.view.children
import com.gardafen.members.sdk.utils.accessibility.AccessibilityDelegateObservable
import android.widget.Button

/**
 * Defines the View as if it was a [Button] to Talkback users.
 *
 * Consult AccessibilityDelegate documentation on the Android public documentation for more information.
 */
fun View.defineAsButtonForAccessibility() {
    onAccessibilityDelegateEvent(
        onInitializeAccessibilityNodeInfo = { _, info ->
            info.className = Button::class.qualifiedName
        }
    )
}

/**
 * Defines the View as if it was a heading to Talkback users.
 *
 * Consult AccessibilityDelegate documentation on the Android public documentation for more information.
 */
fun View.defineAsHeadingForAccessibility() {
    onAccessibilityDelegateEvent(
        onInitializeAccessibilityNodeInfo = { _, info ->
            info.isHeading = true
        }
    )
}

/**
 * Consult [AccessibilityDelegateCompat.onInitializeAccessibilityNodeInfo] documentation on the Android public documentation for more information.
 * @param block Lambda function that receives two parameters: the first parameter is the current view where the delegate event is listened,
 * the second is the [AccessibilityNodeInfoCompat] info that can be modified to change its information.
 */
fun View.onInitializeAccessibilityNodeInfo(
    block: (view: View, info: AccessibilityNodeInfoCompat) -> Unit
) {
    onAccessibilityDelegateEvent(onInitializeAccessibilityNodeInfo = block)
}

/**
 * Focuses on a view for accessibility services.
 */
fun View.focusAccessibility() {
    // The focus action comes first so the event that follows is sent once the view already holds
    // accessibility focus.
    performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
    sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
}

/**
 * Focuses on a view for accessibility services.
 * This function performs the same behaviour as [focusAccessibility] but sends an [AccessibilityEvent.TYPE_VIEW_SELECTED] instead.
 */
fun View.focusAccessibilityTypeViewSelected() {
    performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
    sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
}

/**
 * Tries to find which [View] is focused for the accessibility services.
 * Will recursively search on children views of this view until it finds the one who is being focused by the accessibility services.
 *
 * @return The [View] that has been focused by the accessibility service or `null` if none of this view hierarchy has
 * been focused for the accessibility service.
 */
fun View.findAccessibilityFocus(): View? {
    // A focused parent is returned before any of its children are checked.
    if (isAccessibilityFocused) return this

    (this as? ViewGroup)?.children?.forEach {
        // forEach is inline, so this return leaves findAccessibilityFocus itself, stopping at the
        // first focused descendant in depth-first order.
        it.findAccessibilityFocus()?.let { focusedView -> return focusedView }
    }

    return null
}

/**
 * Adds a listener to any of the [AccessibilityDelegateCompat] events.
 */
fun View.onAccessibilityDelegateEvent(
    onInitializeAccessibilityEvent: ((View, AccessibilityEvent) -> Unit)? = null,
    onInitializeAccessibilityNodeInfo: ((View, AccessibilityNodeInfoCompat) -> Unit)? = null
) {
    // Gets the current AccessibilityDelegate so its behaviour can be kept
    val originalDelegate = ViewCompat.getAccessibilityDelegate(this)
    // An observable delegate is reused rather than wrapped again, so repeated calls stack
    // listeners on one delegate. For example, defineAsButtonForAccessibility followed by
    // defineAsHeadingForAccessibility applies both changes.
    if (originalDelegate is AccessibilityDelegateObservable) {
        // If this view already has an observable accessibility delegate, do nothing aside from adding a listener to it.
        onInitializeAccessibilityEvent?.let { originalDelegate.addOnInitializeAccessibilityEventListener(it) }
        onInitializeAccessibilityNodeInfo?.let { originalDelegate.addOnInitializeAccessibilityNodeInfoListener(it) }
    } else {
        // The view does not have an observable accessibility delegate, assign a new one to it, remembering the original one (if it exists) so it can keep its behaviour.
        ViewCompat.setAccessibilityDelegate(
            this,
            InnerAccessibilityDelegate(
                originalDelegate,
                onInitializeAccessibilityEvent,
                onInitializeAccessibilityNodeInfo
            )
        )
    }
}

/**
 * AccessibilityDelegateCompat delegation implementation that complies with the AccessibilityDelegateObservable
 * interface.
 *
 * It performs all functionalities the original [AccessibilityDelegateCompat] it replaced, but also observes
 * [onInitializeAccessibilityEvent] and [onInitializeAccessibilityNodeInfo] events, delivering it to any possible
 * observers of these events.
 *
 * @param originalDelegate The [AccessibilityDelegateCompat] that was used before it was replaced by this instance.
 */
private class InnerAccessibilityDelegate(
    private val originalDelegate: AccessibilityDelegateCompat?,
    onInitializeAccessibilityEvent: ((View, AccessibilityEvent) -> Unit)? = null,
    onInitializeAccessibilityNodeInfo: ((View, AccessibilityNodeInfoCompat) -> Unit)? = null
) : AccessibilityDelegateCompat(), AccessibilityDelegateObservable {

    override val onInitializeAccessibilityEventListeners: MutableList<(View, AccessibilityEvent) -> Unit> =
        mutableListOf()
    override val onInitializeAccessibilityNodeInfoListeners: MutableList<(View, AccessibilityNodeInfoCompat) -> Unit> =
        mutableListOf()

    /**
     * This block must stay below the two list properties. Initializers run in declaration order,
     * so adding listeners before the lists exist would hit a null list.
     */
    init {
        onInitializeAccessibilityEvent?.let { addOnInitializeAccessibilityEventListener(it) }
        onInitializeAccessibilityNodeInfo?.let { addOnInitializeAccessibilityNodeInfoListener(it) }
    }

    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        // The original call returns Unit, so the base implementation runs only when there is no
        // original delegate, never in addition to it.
        originalDelegate?.onInitializeAccessibilityEvent(host, event)
            ?: super.onInitializeAccessibilityEvent(host, event)

        // Listeners run after the default initialization so their changes, such as the Button
        // class name, override it.
        notifyInitializeAccessibilityEventListeners(host, event)
    }

    /**
     * As with events, node info listeners run last so they see and can change what the original or
     * base delegate filled in.
     */
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        originalDelegate?.onInitializeAccessibilityNodeInfo(host, info)
            ?: super.onInitializeAccessibilityNodeInfo(host, info)

        notifyInitializeAccessibilityNodeInfoListeners(host, info)
    }

    /**
     * The remaining callbacks only forward, keeping the replaced delegate's behaviour unchanged.
     */
    override fun sendAccessibilityEvent(host: View, eventType: Int) {
        originalDelegate?.sendAccessibilityEvent(host, eventType)
            ?: super.sendAccessibilityEvent(host, eventType)
    }

    override fun sendAccessibilityEventUnchecked(host: View, event: AccessibilityEvent) {
        originalDelegate?.sendAccessibilityEventUnchecked(host, event)
            ?: super.sendAccessibilityEventUnchecked(host, event)
    }

    /**
     * A Boolean from the original delegate is returned as is, even when false. The base
     * implementation is used only when there is no original delegate.
     */
    override fun dispatchPopulateAccessibilityEvent(host: View, event: AccessibilityEvent): Boolean {
        return originalDelegate?.dispatchPopulateAccessibilityEvent(host, event)
            ?: super.dispatchPopulateAccessibilityEvent(host, event)
    }

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        originalDelegate?.onPopulateAccessibilityEvent(host, event)
            ?: super.onPopulateAccessibilityEvent(host, event)
    }

    override fun onRequestSendAccessibilityEvent(
        host: ViewGroup,
        child: View,
        event: AccessibilityEvent
    ): Boolean {
        return originalDelegate?.onRequestSendAccessibilityEvent(host, child, event)
            ?: super.onRequestSendAccessibilityEvent(host, child, event)
    }

    /**
     * A null provider from the original delegate also falls through to the base implementation,
     * unlike the Unit and Boolean forwarders.
     */
    override fun getAccessibilityNodeProvider(host: View): AccessibilityNodeProviderCompat? {
        return originalDelegate?.getAccessibilityNodeProvider(host)
            ?: super.getAccessibilityNodeProvider(host)
    }

    override fun performAccessibilityAction(
        host: View,
        action: Int,
        args: Bundle?
    ): Boolean {
        return originalDelegate?.performAccessibilityAction(host, action, args)
            ?: super.performAccessibilityAction(host, action, args)
    }
}
