/*
 * A ValueAnimator subclass with a default duration, a float-value update helper and a start that
 * turns off user interaction through ApiInstance until the animation ends. triggerOnLayout returns
 * the wrapper at once but defers the caller's configuration and the start to the view's next
 * layout change, when the view has dimensions.
 */
package com.gardafen.members.sdk.utils.dialogs

import android.animation.ValueAnimator
import android.view.View
import androidx.core.animation.doOnEnd
import com.gardafen.members.sdk.ApiInstance

/**
 * convenience class to extend ValueAnimator
 */
class ValueAnimatorWrapper : ValueAnimator() {

    companion object {
        const val DEFAULT_DURATION = 200L
        fun triggerOnLayout(
            view: View,
            config: (ValueAnimatorWrapper) -> Unit
        ): ValueAnimatorWrapper {
            val wrapper = ValueAnimatorWrapper()
            view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removing the listener first makes it one-shot, so later layout changes
                    // neither reconfigure nor restart the animator.
                    view.removeOnLayoutChangeListener(this)
                    config(wrapper)
                    wrapper.safeStart()
                }
            })

            // The wrapper has no values or listeners yet; they are set only once the layout change
            // occurs.
            return wrapper
        }
    }

    init {
        duration = DEFAULT_DURATION
    }

    fun onUpdate(action: (value: Float, fraction: Float) -> Unit) {
        addUpdateListener {
            // The cast holds only when float values were set, as setFloatValues does.
            action.invoke(it.animatedValue as Float, it.animatedFraction)
        }
    }

    // blocks user interaction while the animation runs
    fun safeStart() {
        ApiInstance.userInteractionEnabled = false
        // Android also fires the end callback after a cancel, so interaction is turned back on in
        // that case too.
        doOnEnd { ApiInstance.userInteractionEnabled = true }
        start()
    }
}
