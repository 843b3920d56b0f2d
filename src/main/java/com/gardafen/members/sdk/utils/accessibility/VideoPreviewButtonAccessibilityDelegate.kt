package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import android.widget.Button

import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

import com.gardafen.members.sdk.internal.StringResource

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.properties.Delegates

/**
 * Used to customize the behavior of the accessibility features for the video preview button.
 *
 * This behavior includes:
 *  - Marking the view as important for accessibility.
 *  - Class name in [notifyInitializeAccessibilityNodeInfoListeners]:
 *      - Sets the `AccessibilityNodeInfo` class name to [Button].
 *  - Announcing the localized [unlocalizedAnnouncement] whenever it changes.
 */
internal class VideoPreviewButtonAccessibilityDelegate(
        view: View,
        initialAnnouncement: String?,
        private val stringResource: StringResource
) : BaseAccessibilityDelegate<View>(view) {

    // Property

    var unlocalizedAnnouncement by Delegates.observable(initialAnnouncement) { _, _, _ ->
        announceForAccessibility()
    }

    // Init

    init {

        // Forces the view to be reported to accessibility services even if the platform would
        // judge it unimportant, so the announcement and node info reach them.
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    // BaseAccessibilityDelegate

    override fun notifyInitializeAccessibilityNodeInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {

        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)

        // Set after super so this class name wins over anything the listeners assigned; services
        // then describe the view as a button.
        info.className = Button::class.qualifiedName
    }

    override fun getLocalizedDescription(): String? {
        // A null announcement gives a null description without a lookup.
        return unlocalizedAnnouncement?.let { it.localized() }
    }

    /**
     * Format params are ignored; the string itself is passed as the resource key.
     */
    override fun String.localized(vararg params: Any): String? {

        return stringResource.getString(this)
    }

    // Companion

    companion object {

        @JvmStatic
        @JvmOverloads
        fun createAndSet(
                view: View,
                stringResource: StringResource,
                initialAnnouncement: String? = null
        ): VideoPreviewButtonAccessibilityDelegate {

            val delegate = VideoPreviewButtonAccessibilityDelegate(view, initialAnnouncement, stringResource)

            // get() only finds this delegate because it is installed on the view here.
            ViewCompat.setAccessibilityDelegate(view, delegate)

            return delegate
        }

        @JvmStatic
        fun get(view: View): VideoPreviewButtonAccessibilityDelegate? {

            val delegate = ViewCompat.getAccessibilityDelegate(view)

            // Null when no delegate is set or it is of another type.
            return delegate as? VideoPreviewButtonAccessibilityDelegate
        }
    }
}
