/*
 * Draws a green checkmark 20 dp square as a single stroked path, with reveal drawing it in over
 * 250 ms. The reveal animates the phase of a dash effect whose dash and gap are each about the
 * length of the whole path. The stroke therefore grows from the start of the check toward its tip.
 */
package com.gardafen.members.sdk.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;

public final class DoneIcon extends View
{
    private Paint paint = new Paint();
    private Path path = new Path();
    private ValueAnimator animator;

    private float length[];

    public DoneIcon(Context context) {
        super(context);

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        float density = this.getResources().getDisplayMetrics().density;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.3f * density);
        paint.setAntiAlias(true);

        paint.setColor(0xFF008400);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // The two segments measure about 9.0 dp and 17.9 dp, about 26.9 dp in all, so a 27 dp dash
        // covers the whole check and a 27 dp gap hides all of it.
        length = new float[]{27 * density, 27 * density};

        // Init properties
        int size = Math.round(20 * density);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(size,size);
        setLayoutParams(layoutParams);

        // Draw the done checkmark path
        path.moveTo(1 * density, 10 * density);
        path.lineTo(7.25f * density, 16.5f * density);
        path.lineTo(19 * density, 3 * density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPath(path, paint);
    }

    public void reveal() {
        this.setVisibility(VISIBLE);
        // Cancelling first means a second reveal restarts the stroke from hidden, rather than two
        // animators fighting over the paint.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        // The phase falls from 27 dp to 0; with phase p, the first 27 dp minus p of the path is
        // drawn, so at 13.5 dp the first half of the check shows.
        animator = ValueAnimator.ofFloat(length[0], 0);
        animator.setDuration((long)250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                paint.setPathEffect(new DashPathEffect(length, (float) animation.getAnimatedValue()));
                invalidate();
            }
        });
        animator.start();
    }
}
