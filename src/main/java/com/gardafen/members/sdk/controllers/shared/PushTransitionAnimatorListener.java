/*
 * Completes a push navigation when its animation ends. It calls completePushScreen with the
 * from-controller, the completion callback and the forwarded params held by the runnable and its
 * layout listener. It then stops the sender's activity indicator if a sender was given.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.animation.Animator;

class PushTransitionAnimatorListener implements Animator.AnimatorListener {

    final PushTransitionRunnable runnable;

    PushTransitionAnimatorListener(final PushTransitionRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationStart(Animator a) {
    }

    @Override
    public void onAnimationEnd(Animator a) {
        this.runnable.outer.navigationController.completePushScreen(
                this.runnable.fromController, this.runnable.outer.onComplete, true, this.runnable.outer.forwardedParams
        );
        if (this.runnable.outer.fSender != null) {
            this.runnable.outer.fSender.stopActivityIndicatorView();
        }

    }

    /**
     * A cancelled Animator still delivers onAnimationEnd after onAnimationCancel, so the push is
     * completed in that case too.
     */
    @Override
    public void onAnimationCancel(Animator a) {
    }

    @Override
    public void onAnimationRepeat(Animator a) {
    }

}
