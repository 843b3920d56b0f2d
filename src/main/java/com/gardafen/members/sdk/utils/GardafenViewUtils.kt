@file:JvmName("GardafenViewUtils")

package com.gardafen.members.sdk.utils

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewParent

import androidx.core.content.res.ResourcesCompat

import com.gardafen.members.sdk.R

/**
 * Generic parent find by class helper
 */
fun <T : ViewParent> View.findParentOfType(parentClass: Class<T>): T? {
    // Starts at the direct parent, so the view itself is never returned; null when no ancestor
    // matches.
    var p = this.parent
    while (p != null && !parentClass.isInstance(p)) {
        p = p.parent
    }
    return p as? T
}

/**
 * Reified function which allows generic parent by class find
 */
inline fun <reified T : ViewParent> View.findParentOfType(depth: Int = Int.MAX_VALUE): T? {
    var currentDepth = 0
    var p = this.parent
    // depth counts parents skipped: depth 0 checks only the direct parent, depth 1 the parent and
    // grandparent.
    while (currentDepth < depth && p != null) {
        if (p is T) {
            break
        }
        p = p.parent
        currentDepth++
    }

    // as? also checks the last parent reached when the depth limit ends the loop.
    return p as? T
}

/**
 * Small helper to configure focus effect based on the view's background
 */
fun View.configureBackgroundFocusedState() {
    val bgDrawable = background
    val stateDrawable : Drawable
    // Backgrounds of any other drawable type are left unchanged.
    when (bgDrawable) {
        null -> setBackgroundResource(R.drawable.gardafen_bg_general_focusable)
        is ColorDrawable -> {
            val bgFocusColor = ColorUtils.getHighlightColor(bgDrawable.color)
            stateDrawable = ColorDrawable(bgFocusColor)
            this.background = createStateListDrawable(bgDrawable, stateDrawable)
        }

        is GradientDrawable -> {
            val focusColor = ResourcesCompat.getColor(resources, R.color.general_focused, null)
            stateDrawable = ColorDrawable(focusColor)
            this.background = createStateListDrawable(bgDrawable, stateDrawable)
        }

        is StateListDrawable -> {
            // state is the drawable's current state set; when it holds state_focused nothing is
            // added.
            if (bgDrawable.state.contains(android.R.attr.state_focused)) {
                // Current state already includes the focused state
            } else {
                // Add a focused state to the existing state list
                val focusColor = ResourcesCompat.getColor(resources, R.color.general_focused, null)
                stateDrawable = ColorDrawable(focusColor)
                // StateListDrawable uses the first matching entry, so the focused entry is placed
                // ahead of the existing state list, which stays as the regular entry.
                this.background = createStateListDrawable(bgDrawable, stateDrawable)
            }
        }
    }
}

fun createStateListDrawable(regular: Drawable, focused: Drawable): Drawable {
    val stateListDrawable = StateListDrawable()
    // The empty spec matches every state, so the focused entry must come first or it would never
    // be chosen.
    stateListDrawable.addState(intArrayOf(android.R.attr.state_focused), focused)
    stateListDrawable.addState(intArrayOf(), regular)
   return stateListDrawable
}
