/*
 * Starts a push transition once the new screen's root view has been laid out. It records the hit
 * rectangles of the top and second-from-top controllers' item containers and asks the top
 * controller for its entering views. Once those views are available, it detaches itself, hides the
 * root view and posts a PushTransitionRunnable. Its fields carry the push's state to the runnable
 * and the animator listeners, which reach them through the outer reference.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.view.View;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.utils.IndicatorViewActions;

import java.util.HashMap;

class PushTransitionLayoutListener implements View.OnLayoutChangeListener {

    final NavigationController navigationController;
    final View screenRootView;
    final BaseViewController toController;
    final Runnable onComplete;
    final HashMap forwardedParams;
    final IndicatorViewActions fSender;

    PushTransitionLayoutListener(
            final NavigationController navigationController,
            final View screenRootView,
            final BaseViewController toController,
            final Runnable onComplete,
            final HashMap forwardedParams,
            final IndicatorViewActions fSender
    ) {
        this.navigationController = navigationController;
        this.screenRootView = screenRootView;
        this.toController = toController;
        this.onComplete = onComplete;
        this.forwardedParams = forwardedParams;
        this.fSender = fSender;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Assumes the stack holds at least two controllers: the new one on top and the one at size
        // - 2 beneath it, which becomes the from-controller.
        this.navigationController.controllers.peek().screenItemsContainer.getHitRect(this.navigationController.controllers.peek().scrollBounds);

        final BaseViewController fc = this.navigationController.controllers.get(
                this.navigationController.controllers.size() - 2
        );
        LinearLayout fromScrollView = fc.screenItemsContainer;
        fromScrollView.getHitRect(this.navigationController.controllers.get(this.navigationController.controllers.size() - 2).scrollBounds);
        this.navigationController.enteringViews = this.navigationController.controllers.peek().getEnteringPushOrderedViews();

        // If the entering views are not ready yet, the listener stays attached and tries again on
        // the next layout change.
        if (this.navigationController.enteringViews == null) {
            return;
        }

        this.screenRootView.removeOnLayoutChangeListener(this);
        // Alpha 0 keeps the new screen hidden until the posted runnable sets it back to 1.
        this.screenRootView.setAlpha(0);

        // Wait for the new screen to be built before animating
        navigationController.activity.getHandler().post(
                new PushTransitionRunnable(this, fc)
        );
    }

}
