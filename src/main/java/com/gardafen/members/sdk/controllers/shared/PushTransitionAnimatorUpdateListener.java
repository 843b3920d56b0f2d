/*
 * On each animation frame, copies the animator's current value, which runs from 0 to 100, into the
 * navigation controller's transitionAnimValue. It then has the controller refresh the
 * transitioning views and the screen background for the from and to controllers.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.animation.ValueAnimator;

class PushTransitionAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    final PushTransitionRunnable runnable;

    PushTransitionAnimatorUpdateListener(final PushTransitionRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The cast holds because PushTransitionRunnable creates the animator with
        // ValueAnimator.ofFloat.
        this.runnable.outer.navigationController.transitionAnimValue = (Float) animation.getAnimatedValue();

        this.runnable.outer.navigationController.refreshViewsInPushTransition();
        this.runnable.outer.navigationController.refreshScreenBackgroundInTransition(
                this.runnable.fromController,
                this.runnable.outer.toController
        );
    }

}
