/*
 * Reports the keyboard as open when the activity root is more than 200dp, as converted by dpToPx,
 * shorter than its root view.
 */
@file:JvmName("KeyboardUtil")

package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.ActivityBase

fun ActivityBase.isKeyboardOpen(): Boolean {
    val diff = activityRoot.rootView.height - activityRoot.height
    val minimalHeight = DimensionUtils.dpToPx(this, 200f)

    return (diff > minimalHeight)
}

fun ActivityBase.isKeyboardClosed() = !isKeyboardOpen()
