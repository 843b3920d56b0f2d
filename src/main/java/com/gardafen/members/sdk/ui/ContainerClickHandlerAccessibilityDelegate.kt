/*
 * Builds the spoken title, description and action hints for a view that acts on a Container,
 * reading the inner fields of the container's first field layout.
 */
package com.gardafen.members.sdk.ui

import android.view.View
import com.gardafen.members.sdk.utils.accessibility.BaseAccessibilityDelegate

class ContainerClickHandlerAccessibilityDelegate constructor(view: View, private val container: Container) : BaseAccessibilityDelegate<View>(view) {

    override fun getLocalizedTitle(): String? =
        localized("Container")

    override fun getLocalizedDescription(): String {
        // Use each inner field's title, falling back to its text when the title is blank
        val description = container.field.fieldLayouts?.let { it[0]?.containerFields?.joinToString(separator = ". ") { field -> if (!field.title.isNullOrBlank()) field.title else field.text } }
        return description + if (!accessibleView.isEnabled) localized("Disabled") else ""
    }

    /**
     * When the view is disabled, the second slot gets an empty string, so only the swipe hint has
     * content.
     */
    override fun getLocalizedRoleActionDescription(): String? =
        localized("%s. %s", "Swipe right to navigate inner views",  if (accessibleView.isEnabled) "Double tap to activate" else "")
}
