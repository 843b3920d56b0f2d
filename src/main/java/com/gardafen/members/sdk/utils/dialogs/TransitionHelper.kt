/*
 * Swaps one layout for another inside a dialog container, animated according to the dialog's
 * transition name. For "slide" and "fade" it builds a ValueAnimatorWrapper that waits for the new
 * layout's next layout pass, then configures and starts itself, and removes the old layout when it
 * ends. Any other name removes the old layout at once and returns null.
 */
package com.gardafen.members.sdk.utils.dialogs

import android.animation.Animator
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.gardafen.members.sdk.data.TDDialog
import kotlin.math.abs

/**
 * @suppress
 */
class TransitionHelper(val dialog: ViewGroup) {

    fun transition(oldLayout: View, newLayout: View, dialogData: TDDialog): ValueAnimatorWrapper? {
        // Matching is case-insensitive, so "Slide" or "FADE" also select an animation.
        return when (dialogData.transition.lowercase()) {
            "slide" -> {
                ValueAnimatorWrapper.triggerOnLayout(newLayout) {
                    it.setShared(dialogData)
                    // This runs inside the layout callback, so the new layout's width is already
                    // measured; values run from that width down to 0.
                    it.setFloatValues(newLayout.width.toFloat(), 0f)
                    it.interpolator = AccelerateDecelerateInterpolator()
                    it.onUpdate { value, _ ->
                        oldLayout.translationX = -(newLayout.width - value)
                        newLayout.translationX = value
                    }
                    it.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {}
                        override fun onAnimationEnd(animation: Animator) {
                            dialog.removeView(oldLayout)
                        }
                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                }
            }
            "fade" -> {
                ValueAnimatorWrapper.triggerOnLayout(newLayout) {
                    it.setShared(dialogData)
                    // The range -1 to 1 splits the run into halves: negative values fade the old
                    // layout out, positive values fade the new one in.
                    it.setFloatValues(-1f, 1f)
                    it.interpolator = LinearInterpolator()
                    it.onUpdate { value, _ ->
                        oldLayout.alpha = abs(value.coerceAtMost(0f))
                        newLayout.alpha = value.coerceAtLeast(0f)
                    }
                    it.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {}
                        override fun onAnimationEnd(animation: Animator) {
                            dialog.removeView(oldLayout)
                        }
                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                }
            }
            else -> {
                // With no animation, the old layout is dropped immediately and callers get null.
                dialog.removeView(oldLayout)
                null
            }
        }
    }

    /**
     * A zero or negative duration keeps the wrapper's default duration.
     */
    private fun ValueAnimatorWrapper.setShared(dialogData: TDDialog) {
        if (dialogData.duration > 0) {
            duration = dialogData.duration
        }
    }
}
