/*
 * Supplies accessibility text for a ShadowedCircleButton. The title and description are stored
 * unlocalized and are translated through a StringResource only when BaseAccessibilityDelegate asks
 * for them through the getLocalized overrides. Assigning either property triggers
 * announceForAccessibility. The node reports Button's class name. createAndSet builds the delegate
 * and installs it on the view, and get reads it back.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.internal.ShadowedCircleButton
import com.gardafen.members.sdk.internal.StringResource
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.properties.Delegates

@Suppress("unused") // Public API
class ShadowedCircleButtonAccessibilityDelegate(
    view: ShadowedCircleButton,
    initialTitle: String?,
    initialDescription: String?,
    private val stringResource: StringResource,
) : BaseAccessibilityDelegate<ShadowedCircleButton>(view) {
    /**
     * Every assignment calls announceForAccessibility, even when it sets the same value again. The
     * initial value passed to the constructor does not trigger an announcement.
     */
    var unlocalizedTitle by Delegates.observable(initialTitle) { _, _, _ ->
        announceForAccessibility()
    }

    var unlocalizedDescription by Delegates.observable(initialDescription) { _, _, _ ->
        announceForAccessibility()
    }

    init {
        // YES keeps the view in the accessibility tree even if its default importance would leave
        // it out.
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun notifyInitializeAccessibilityNodeInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)
        // This runs after super, so it replaces any class name that listeners set, and services
        // treat the view as a Button.
        info.className = Button::class.qualifiedName
    }

    override fun getLocalizedTitle(): String? {
        return unlocalizedTitle?.localized()
    }

    override fun getLocalizedDescription(): String? {
        return unlocalizedDescription?.localized()
    }

    override fun getLocalizedRoleActionDescription(): String? {
        return "Double tap to activate".localized()
    }

    /**
     * params is not used. Only the receiver string is passed to stringResource.getString.
     */
    override fun String.localized(vararg params: Any): String? {
        return stringResource.getString(this)
    }

    companion object {
        /**
         * Creates the delegate and sets it as the accessibility delegate of [view].
         * */
        @JvmStatic
        @JvmOverloads
        fun createAndSet(
            view: ShadowedCircleButton,
            stringResource: StringResource,
            initialTitle: String? = null,
            initialDescription: String? = null,
        ): ShadowedCircleButtonAccessibilityDelegate {
            return ShadowedCircleButtonAccessibilityDelegate(
                view,
                initialTitle,
                initialDescription,
                stringResource,
            ).apply {
                // Registers the delegate with the view through ViewCompat, which is where get
                // looks it up.
                ViewCompat.setAccessibilityDelegate(view, this)
            }
        }

        @JvmStatic
        fun get(view: ShadowedCircleButton): ShadowedCircleButtonAccessibilityDelegate? {
            // The as? cast returns null when no delegate is set or when the delegate is of another
            // type.
            return ViewCompat.getAccessibilityDelegate(view) as? ShadowedCircleButtonAccessibilityDelegate
        }
    }
}
