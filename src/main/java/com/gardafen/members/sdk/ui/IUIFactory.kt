package com.gardafen.members.sdk.ui

import android.view.ViewGroup
import com.gardafen.members.sdk.data.Field

/**
 * Creates field views and resolves the screen layout.
 */
interface IUIFactory {
    /**
     * Method for creating various views of the layout.
     *
     * @param field field to create the layout view.
     * @param position index to insert the view to
     * @param root root view
     */
    fun createFieldView(root: ViewGroup, position: Int?, field: Field): Boolean

    /**
     * Resolves the layout of the screen.
     */
    fun resolveScreenLayout()
}
