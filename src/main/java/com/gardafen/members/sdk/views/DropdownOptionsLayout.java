/*
 * Expands a vertical list of option views with a roll-out animation the first time it is measured
 * with a nonzero height. That first measure records the natural height, and later measures report
 * that height times an animated fraction that runs from 0 to 1 over 200 ms. Children are scaled
 * and faded by the same fraction. ApiInstance.userInteractionEnabled is turned off while the
 * animation runs and back on when it ends. The listener hears onMeasured when the roll-out begins
 * and onExpanded when it has finished.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ApiInstance;

public final class DropdownOptionsLayout extends LinearLayout {

    float animatedValue;
    int height;
    boolean initiated;

    private LayoutActionsListener listener;

    public DropdownOptionsLayout(Context context) {
        super(context);

        this.setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (initiated) {
            // Once started, the reported height is the natural height times the fraction; for
            // example, 300px at 0.5 reports 150px.
            setMeasuredDimension(getMeasuredWidth(), Math.round(height * animatedValue));
        } else {
            height = getMeasuredHeight();
            // A zero height leaves initiated false, so a later measure pass can still start the
            // roll-out.
            if (height != 0) {
                startRollOut();
            }
        }
    }

    public void setOnLayoutActionsListener(LayoutActionsListener listener) {
        this.listener = listener;
    }

    private void startRollOut() {

        // This is set before requestLayout, so the next measure takes the scaled path while
        // animatedValue is still 0 and collapses the layout before the first frame.
        initiated = true;

        ApiInstance.userInteractionEnabled = false;

        requestLayout();

        if (listener != null) {
            listener.onMeasured();
        }

        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(200);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedValue = (Float) animation.getAnimatedValue();
                // Children are updated before requestLayout so that their scale and alpha match
                // the height reported in the next measure.
                refreshChildViews();
                requestLayout();
            }
        });

        animator.start();
        animator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                for (int i = 0; i < DropdownOptionsLayout.this.getChildCount(); i++) {
                    View child = DropdownOptionsLayout.this.getChildAt(i);
                    // Children use hardware layers while the animation runs, so changes to alpha
                    // and scale avoid a full redraw; the end handler puts them back to no layer.
                    child.setLayerType(LAYER_TYPE_HARDWARE, null);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                for (int i = 0; i < DropdownOptionsLayout.this.getChildCount(); i++) {
                    View child = DropdownOptionsLayout.this.getChildAt(i);
                    child.setLayerType(LAYER_TYPE_NONE, null);
                }
                if (listener != null) {
                    listener.onExpanded();
                }
                // Interaction comes back only here, when the animation ends normally.
                ApiInstance.userInteractionEnabled = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Ignored event
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Ignored event
            }
        });
    }

    private void refreshChildViews() {
        // Scale and fade all the content for the roll-out animation
        for (int i = 0; i < DropdownOptionsLayout.this.getChildCount(); i++) {
            View child = getChildAt(i);
            // Scaling uses each child's default pivot, its center, so every option grows from its
            // own middle.
            child.setScaleY(animatedValue);
            child.setAlpha(animatedValue);
        }
    }

    public interface LayoutActionsListener {

        void onMeasured();

        void onExpanded();
    }
}
