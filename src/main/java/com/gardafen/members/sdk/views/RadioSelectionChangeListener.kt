package com.gardafen.members.sdk.views

/**
 * Told by FormRadioButtons each time its selected option changes.
 */
fun interface RadioSelectionChangeListener {
    fun onSelectionChanged()
}
