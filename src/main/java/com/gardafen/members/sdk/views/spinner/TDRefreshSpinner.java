/*
 * Specialises the morphing six-ball spinner for a refresh gesture. Its size comes from a radius
 * given in the constructor, and the getLocalScale and postTranslateMatrix overrides fit the shapes
 * to that diameter instead of to the view size. setSpinnerProgress scales and fades the view as
 * the gesture progresses. start() morphs the shapes and runs an endless rotation, stop() cancels
 * the rotation, which triggers a delayed reset, and cancel() shrinks the view back to nothing.
 * Colours come from color1 and color2, which setBackgroundLight and setBackgroundDark switch.
 */
package com.gardafen.members.sdk.views.spinner;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.ColorUtils;

final class TDRefreshSpinner extends TDSpinner {

    /**
     * Spinner diameter in pixels, the base for the shape scale and the drawing centre.
     */
    private int diameter;
    private int color1 = td_color_purple;
    private int color2 = td_color_blue;
    /**
     * Last value given to setSpinnerProgress, read by getAlphaFromProgress and used as the start
     * of the cancel animation.
     */
    private float currentProgress;
    /**
     * While true, setSpinnerScale is ignored. start() and resetSpinner clear it.
     */
    private boolean isCancelled;

    private Animation.AnimationListener mListener;
    private ValueAnimator runningAnimator;

    public TDRefreshSpinner(Context context, float progressDrawableRadius) {
        super(context);

        //Resize the entire spinner to the required size
        diameter = Math.round(density * progressDrawableRadius * 2.0f);

        // Only the animated fraction is used by the listener, so the 0 to 360 range itself does
        // not affect the angle.
        runningAnimator = ValueAnimator.ofFloat(0, 360f);
        runningAnimator.setDuration(900L);
        runningAnimator.setInterpolator(new LinearInterpolator());
        runningAnimator.setRepeatCount(ValueAnimator.INFINITE);
        runningAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Both angles get the same value, so all six balls turn together. A fraction of 0
                // gives -1, a fraction of 0.5 gives -(1 - 180) = 179, and a fraction of 1 gives
                // 359 degrees.
                rAngle = rAngleCC = -(1f - animation.getAnimatedFraction() * 360f);
                setShapes();
            }
        });
        runningAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}

            // With an infinite repeat count this runs after the animator is cancelled, as stop()
            // does. The reset is posted 150 ms later.
            @Override
            public void onAnimationEnd(Animator animator) {
                //Smooth reset animation
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetSpinner();
                    }
                }, 150);
            }

            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}
        });

        // Setting the light scheme last also runs resetSpinner, which colours the balls and builds
        // the shapes.
        setBackgroundLight();
    }

    /**
     * Only color1 changes. color2 keeps its current value.
     */
    public void setBackgroundDark() {
        color1 = Color.WHITE;
        setBackgroundResource(0); //remove the background light from the view
        resetSpinner();
    }

    public void setBackgroundLight() {
        color1 = td_color_purple;
        setBackgroundResource(R.drawable.gardafen_circle_white);
        resetSpinner();
    }

    @Override
    public void setCurrentBlendedColor() {
        // Between shapePhase 0 and 0.38 the colour blends between color2 and color1, with factor
        // shapePhase / 0.38, so 0.19 gives 0.5. From 0.38 upward it is color1.
        if (shapePhase < 0.38f) {
            currentBlendedColor = ColorUtils.blendColor(color2, color1, shapePhase*1f/0.38f);
        } else {
            currentBlendedColor = color1;
        }
    }

    /**
     * Puts the spinner back at rest: ball3 takes color2 and the others take color1, the angles
     * return to zero, and a shapePhase of 1 gives each ball the second outline of its data pair.
     */
    private void resetSpinner() {
        ball0.shapePaint.setColor(color1);
        ball1.shapePaint.setColor(color1);
        ball2.shapePaint.setColor(color1);
        ball3.shapePaint.setColor(color2);
        ball4.shapePaint.setColor(color1);
        ball5.shapePaint.setColor(color1);
        isCancelled = false;
        shapePhase = 1.0f;
        rAngle = rAngleCC = 0.0f;
        setShapes();

        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    @Override
    public float getLocalScale(){
        // A diameter of 80 at scale 1 gives 80 * 0.007 = 0.56.
        return diameter * 0.007f * scale;
    }

    @Override
    public void postTranslateMatrix(float dx, float dy){
        // The shapes are centred at half the diameter, not at the view's centre.
        matrix.postTranslate(diameter / 2.0f + dx, diameter / 2.0f + dy);
    }

    //region Animation listener

    /**
     * Specifies the animation listener to which animation events must be sent.
     */
    public void setAnimationListener(Animation.AnimationListener listener) {
        mListener = listener;
    }

    /**
     * These override the View hooks for view Animations and forward each event, with the current
     * Animation, to the listener set above.
     */
    @Override
    public void onAnimationStart() {
        super.onAnimationStart();

        if (mListener != null) {
            mListener.onAnimationStart(getAnimation());
        }
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();

        if (mListener != null) {
            mListener.onAnimationEnd(getAnimation());
        }
    }

    public void start() {
        isCancelled = false;
        setLayerType(View.LAYER_TYPE_NONE, null);

        // shapePhase goes from 1 to 0 over 250 ms. This listener does not redraw, because the
        // running animator's updates call setShapes, which picks up the new phase.
        ValueAnimator animation = ValueAnimator.ofFloat(0, 1f);
        animation.setDuration(250L);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                shapePhase = 1f - valueAnimator.getAnimatedFraction();
            }
        });
        animation.start();
        runningAnimator.start();
    }

    private float getAlphaFromProgress() {
        // The progress divided by 1.25, so a progress of 0.5 gives an alpha of 0.4.
        return currentProgress / (1f / 0.8f);  //the alpha grows to 0.8 as the progress reaches 1
    }
    //endregion Animation listener

    //region setProgress
    public void setSpinnerProgress(float progress) {
        currentProgress = progress;
        // Below 1, a progress of 0.5 gives an alpha of 0.4 and a scale of 0.5. From 1 upward both
        // are 1. Negative values are not clamped.
        setAlpha((progress < 1f) ? getAlphaFromProgress() : 1f);
        float scale = (progress < 1f) ? progress : 1f;
        setScaleX(scale);
        setScaleY(scale);
    }

    public void stop() {
        // Cancelling the running animator also fires onAnimationEnd, which schedules resetSpinner.
        boolean isRunning = runningAnimator.isRunning();
        if (isRunning) {
            runningAnimator.cancel();
        }
    }

    public void cancel() {
        isCancelled = true;
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // The scale animates from the last progress down to 0 over 150 ms. The alpha is computed
        // from currentProgress, which this animator does not change.
        ValueAnimator resetAnimator = ValueAnimator.ofFloat(currentProgress, 0f);
        resetAnimator.setDuration(150L);
        resetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Object property = valueAnimator.getAnimatedValue();
                if (property != null && property instanceof Float) {
                    setScaleX((float)property);
                    setScaleY((float)property);
                    setAlpha(getAlphaFromProgress());
                }
            }
        });
        resetAnimator.start();
    }
    //endregion setProgress

    public void setSpinnerScale(float progress) {
        // Scale requests are dropped after cancel() until start() or a reset clears the flag.
        if (!isCancelled) {
            setScaleX(progress);
            setScaleY(progress);
        }
    }
}
