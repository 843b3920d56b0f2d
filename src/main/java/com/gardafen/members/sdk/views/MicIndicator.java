/*
 * Draws three pairs of purple stroked arcs around a square centred in the view, each pair pushed
 * further out than the last. The pairs fade in one after another, then all three fade out
 * together, and the cycle restarts only while the view still has a parent. Each cycle also drives
 * the shade alpha of the given SendIcon. An accelerating ramp raises it, and the shared fade-out
 * lowers it again unless stopShadeAlphaAnim has set shadeStopped. The three paints' alpha values
 * are the state that the animators write and onDraw reads.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.gardafen.members.sdk.ApiInstance;

public class MicIndicator extends View {

    private Paint paint1 = new Paint();
    private Paint paint2 = new Paint();
    private Paint paint3 = new Paint();
    private int step1;
    private int step2;
    private int step3;
    private RectF rf;
    private SendIcon sendIcon;
    private ValueAnimator shadeAlphaAnim;
    private boolean shadeStopped;

    public MicIndicator(Context context, SendIcon sendIcon) {
        super(context);
        this.sendIcon = sendIcon;
        setPaint(paint1);
        setPaint(paint2);
        setPaint(paint3);
        // Outward offsets of 3, 6 and 9 dp, rounded to pixels; the first, second and third arc
        // pairs grow by these amounts.
        step1 = Math.round(3 * ApiInstance.density);
        step2 = Math.round(6 * ApiInstance.density);
        step3 = Math.round(9 * ApiInstance.density);
        rf = new RectF();
        startAnim();
    }

    /**
     * shadeStopped is never cleared in this class, so from now on every fade-out frame of every
     * later cycle leaves the SendIcon shade alone. The current ramp is cancelled only if it is
     * still running.
     */
    public void stopShadeAlphaAnim() {
        shadeStopped = true;
        if (shadeAlphaAnim != null && shadeAlphaAnim.isRunning()) {
            shadeAlphaAnim.cancel();
            shadeAlphaAnim = null;
        }
    }

    /**
     * Every paint starts at alpha 0, so no arc shows until its own fade-in animator begins.
     */
    private void setPaint(Paint paint) {
        paint.setAntiAlias(true);
        paint.setColor(0xFF5B2F91);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(1.4f * ApiInstance.density);
        paint.setAlpha(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For the outermost pair, step3 is 9 dp and vAdj is 0.65, so the rectangle grows 9 dp
        // sideways but only 5.85 dp up and down.
        drawArcs(canvas, 45, step1, 0.825f, paint1);
        drawArcs(canvas, 60, step2, 0.75f, paint2);
        drawArcs(canvas, 70, step3, 0.65f, paint3);
    }

    /**
     * Rebuilds the centred square, widens it by step on each side and by step*vAdj at top and
     * bottom, then draws a right arc and a mirrored left arc. Each arc sweeps 180−2·aCut degrees.
     * With aCut 45, the right arc runs from 315 through 0 to 45 degrees and the left arc runs from
     * 135 to 225.
     */
    private void drawArcs(Canvas canvas, int aCut, int step, float vAdj, Paint p) {
        resetRect();
        rf.set(rf.left - step, rf.top - (step * vAdj), rf.right + step, rf.bottom + (step * vAdj));
        canvas.drawArc(rf, 270 + aCut, 180 - aCut * 2, false, p);
        canvas.drawArc(rf, 90 + aCut, 180 - aCut * 2, false, p);
    }

    /**
     * Makes a square whose side is the view height, centred horizontally. For example, width 100
     * and height 60 give left 20 and right 80.
     */
    private void resetRect() {
        float left = (getWidth() - getHeight()) / 2f;
        float right = getHeight()+(getWidth() - getHeight()) / 2f;
        float bottom = getHeight();
        rf.set(left, 0f, right, bottom);
    }

    /**
     * The fade-ins start at 0, 400 and 800 ms and each lasts 650 ms, so the last one ends at 1450
     * ms. The fade-out of all three then starts 250 ms later and runs for 400 ms.
     */
    private void startAnim() {
        startAnim(0, paint1, null);
        startAnim(400, paint2, null);
        startAnim(800, paint3, () -> {
            final ValueAnimator va = ValueAnimator.ofFloat(1f, 0f);
            va.setDuration(400);
            va.setStartDelay(250);
            va.addUpdateListener(a -> {
                        int val = Math.round(255 * (float) a.getAnimatedValue());
                        paint1.setAlpha(val);
                        paint2.setAlpha(val);
                        paint3.setAlpha(val);
                        invalidate();
                        if (!shadeStopped) {
                            sendIcon.setShadeAlpha(val);
                        }
                    }
            );
            va.start();
            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The loop ends once the view has been removed from its parent; otherwise a
                    // new cycle starts with fresh animators.
                    if (MicIndicator.this.getParent() != null) {
                        startAnim();
                    }
                }
            });
        });
        // A new 0→255 shade ramp is created on every cycle and replaces the field. It lasts 1400
        // ms, and the accelerate interpolator makes it rise slowly at first.
        shadeAlphaAnim = ValueAnimator.ofFloat(0f, 1f);
        shadeAlphaAnim.setDuration(1400);
        shadeAlphaAnim.setInterpolator(new AccelerateInterpolator());
        shadeAlphaAnim.addUpdateListener(animation -> sendIcon.setShadeAlpha(Math.round(255 * (float) animation.getAnimatedValue())));
        shadeAlphaAnim.start();
    }

    /**
     * Fades one paint from 0 to 255 over 650 ms after the given delay, redrawing on each frame.
     * When run is non-null, it is invoked once the fade ends.
     */
    private void startAnim(int delay, Paint paint, Runnable run) {
        final ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(650);
        va.setStartDelay(delay);
        va.addUpdateListener(a -> {
            paint.setAlpha(Math.round(255 * (float) a.getAnimatedValue()));
            invalidate();
        });
        va.start();
        if (run != null) {
            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    run.run();
                }
            });
        }
    }

}
