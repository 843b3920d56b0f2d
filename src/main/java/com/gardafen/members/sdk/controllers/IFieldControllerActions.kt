/*
 * Declares what a form field can ask of its owning controller: the screen, the current field
 * values and the time zone. It also covers action dispatch with or without an
 * overrideDisallowedAction flag, next and key handling for text fields, and opening URLs.
 */
package com.gardafen.members.sdk.controllers

import android.view.KeyEvent
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.FormTextFieldContainer

interface IFieldControllerActions
{
    fun focusBestAccessibilityView()
    fun getFieldValues(): HashMap<String, Any>
    val screen: Screen
    fun getTimeZone(): String
    fun handleAction(action: Action?, field: Field?)
    fun handleAction(action: Action?, field: Field?, overrideDisallowedAction: Boolean)
    fun onFieldNextAction(formTextFieldContainer: FormTextFieldContainer)
    fun onFieldKeyEvent(formTextFieldContainer: FormTextFieldContainer, event: KeyEvent): Boolean
    fun openUrl(url: String?)
    fun openUrl(url: String?, field: Field)
}
