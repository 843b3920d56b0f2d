/*
 * Notifies that a view, keyed by id, was shown with a height or was hidden.
 */
package com.gardafen.members.sdk.utils

interface ConnectedViewCallback {

    fun onHideView(id: Int, duration: Long? = null)

    fun onShowView(id: Int, viewHeight: Float, duration: Long? = null)
}
