/*
 * Base class for delegates that replace a view's spoken description while TalkBack is on and
 * automated testing is off. When node info is initialized, it builds the content description from
 * the title and description hooks, and the role description from the role name and role action
 * hooks. It then lets subclasses adjust the node, and by default it strips click and long-click.
 * Each non-null part is followed by ". " and the result is trimmed. Parts that are null are
 * skipped, and an empty result becomes null.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.extensions.StringUtils

abstract class BaseAccessibilityDelegate<V: View>(
   protected val accessibleView: V
) : ObservableAccessibilityDelegate() {

    /**
     * Both conditions must hold. Under automated testing the node keeps whatever the superclass
     * set.
     */
    private fun isTalkBackActivated() = ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting

    companion object {
        const val SPACE = " "
        const val DOT = "."
        const val DOT_SPACE = "$DOT$SPACE"
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        if (isTalkBackActivated() && getShouldHandleAccessibilityEvents(accessibleView)) {
            info.contentDescription = getLocalizedContentDescription()
            info.roleDescription = getLocalizedRoleDescription()
            onHandleInitializeAccessibilityNodeInfo(host, info)
        }
    }
    protected open fun onHandleInitializeAccessibilityNodeInfo(
        host: View,
        info: AccessibilityNodeInfoCompat
    ){
        // The default removes both the flags and the actions, so the node offers no click or long
        // click unless a subclass overrides this method.
        info.isClickable = false
        info.isLongClickable = false
        info.removeAction(AccessibilityActionCompat.ACTION_CLICK)
        info.removeAction(AccessibilityActionCompat.ACTION_LONG_CLICK)
    }
    protected open fun getTitlePrefix(): String? {
        return null
    }

    protected open fun getTitleSuffix(): String? {
        return null
    }

    /**
     * The title needs a prefix. Prefix "A" with suffix "B" is formatted through "%s, %s" as "A,
     * B". A prefix with no suffix is localized alone, and no prefix gives null even when a suffix
     * exists.
     */
    protected open fun getLocalizedTitle() = getTitlePrefix()?.let { prefix ->
        getTitleSuffix()?.let {
            localized("%s, %s", prefix, it)
        } ?: localized("$prefix")
    }

    protected open fun getLocalizedDescription(): String? {
        return null
    }

    protected open fun getLocalizedRoleName(): String? {
        return null
    }

    protected open fun getLocalizedRoleActionDescription(): String? {
        return null
    }

    /**
     * Without this name, the member and the String.localized extension would both compile to a JVM
     * method taking a String and an Object array, and the two signatures would clash.
     */
    @JvmName("localizedText")
    protected fun localized(text: String, vararg format: Any?): String? =
        StringUtils.localized(text, *format)

    protected open fun String.localized(vararg params: Any): String? = localized(this, *params)

    /**
     * For example, title "Call" with a null description builds "Call. ", which is trimmed to
     * "Call.". When both parts are null, the builder stays empty and the method returns null.
     */
    private fun getLocalizedContentDescription(): CharSequence? {
        return StringBuilder().apply {
            getLocalizedTitle()?.let {
                append(it)
                append(DOT_SPACE)
            }
            getLocalizedDescription()?.let {
                append(it)
                append(DOT_SPACE)
            }
        }.trim().takeIf { it.isNotBlank() }
    }
    private fun getLocalizedRoleDescription(): CharSequence? {
        return StringBuilder().apply {
            getLocalizedRoleName()?.let {
                append(it)
                append(DOT_SPACE)
            }
            getLocalizedRoleActionDescription()?.let {
                append(it)
                append(DOT_SPACE)
            }
        }.trim().takeIf { it.isNotBlank() }
    }
    /**
     * Concatenates the two trimmed descriptions. It is used only for the spoken announcement, not
     * for node info.
     */
    private fun getLocalizedFullDescription(): CharSequence? {
        return StringBuilder().apply {
            getLocalizedContentDescription()?.let { append(it) }
            getLocalizedRoleDescription()?.let { append(it) }
        }.trim().takeIf { it.isNotBlank() }
    }
    protected open fun getShouldHandleAccessibilityEvents(view: V) = true

    protected fun announceForAccessibility(): Boolean {
        // Returns false, and announces nothing, when there is no text. It does not check whether
        // TalkBack is on.
        return getLocalizedFullDescription()?.let {
            accessibleView.announceForAccessibility(it)
            true
        } ?: false
    }
}
