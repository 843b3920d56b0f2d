/*
 * Runs the push animation after the new screen has been built. It makes the new screen visible
 * again, gives the navigation controller the exiting and entering views, and disables scrolling on
 * both screens. It then animates a float from 0 to 100 with a linear interpolator over the
 * computed duration. The update listener drives the refresh on each frame, and the end listener
 * completes the push.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

class PushTransitionRunnable implements Runnable {

    final PushTransitionLayoutListener outer;

    final BaseViewController fromController;

    PushTransitionRunnable(
            final PushTransitionLayoutListener outer,
            final BaseViewController fromController
    ) {
        this.outer = outer;
        this.fromController = fromController;
    }

    @Override
    public void run() {
        this.outer.screenRootView.setAlpha(1.0f);

        // Set views in transition
        this.outer.navigationController.exitingViews = this.fromController.getOrderedViews();
        // calculate the transition duration
        this.outer.navigationController.calcTransitionDuration();
        this.outer.navigationController.setExitingViews(true);
        this.outer.navigationController.setEnteringViews(true);
        this.outer.navigationController.setViewsInTransition(this.fromController, this.outer.toController);

        this.outer.toController.getRootScrollView().disableScroll();
        this.fromController.getRootScrollView().disableScroll();

        // Hide the outgoing screen from accessibility services
        fromController.getRootScrollView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        if (this.outer.toController.backgroundImage != null) {
            this.outer.toController.backgroundImage.setVisibility(View.INVISIBLE);
        }

        // Animation for push and pull screen
        ValueAnimator animation = ValueAnimator.ofFloat(0, 100f);
        animation.setInterpolator(new LinearInterpolator());
        // transitionDuration is the value computed by calcTransitionDuration earlier in this
        // method, so that call must stay before this one.
        animation.setDuration(this.outer.navigationController.transitionDuration);
        animation.addUpdateListener(
                new PushTransitionAnimatorUpdateListener(this)
        );
        // Both controllers are notified before start(). For example, CreditCardController fills
        // its form in onPushTransitionStart before the animation begins.
        this.fromController.onStartPopTransition();
        this.outer.toController.onPushTransitionStart();
        animation.start();
        animation.addListener(
                new PushTransitionAnimatorListener(this)
        );
    }

}
