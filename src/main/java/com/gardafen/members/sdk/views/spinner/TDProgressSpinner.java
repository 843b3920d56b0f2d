/*
 * Draws a loading indicator of six dots that circle a common centre, alternating between two paint
 * colours. An animator created in init advances the shared angle field and invalidates the view.
 * onDraw places the six dots 60 degrees apart around that angle. Sizes come from the measured
 * height in onMeasure, and the colours come from a display mode given to the overridden
 * setBackgroundColor, or from a Field through setColorScheme.
 */
package com.gardafen.members.sdk.views.spinner;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.ColorUtils;

public class TDProgressSpinner extends View {

    private Paint primaryPaint;
    private Paint secondaryPaint;
    private ValueAnimator rotationAnimator;

    private int colorPurple = 0xff5c068c;
    private int colorBlue = 0xff00b5e2;

    /**
     * Rotation in radians, from 0 up to 2π. The animator writes it and onDraw reads it.
     */
    private float angle;
    /**
     * Centre coordinate in pixels, used for both x and y, so the dots are centred horizontally
     * only when the view is as wide as it is tall.
     */
    private float center;
    private float circleRadius;
    private float orbitRadius;
    /**
     * π/3 is 60 degrees, so the six dots at multiples of this offset fill the whole circle.
     */
    private float offset = (float) Math.PI / 3.0f;

    /**
     * These are display modes for setBackgroundColor, not ARGB colours.
     */
    public static final int BACKGROUND_LIGHT = 0;      //purple and blue
    public static final int BACKGROUND_PURPLE = 1;     //purple and white
    public static final int BACKGROUND_DARK = 2;       //white and white transparent

    public TDProgressSpinner(Context context) {
        super(context);
        init();
    }

    public TDProgressSpinner(Context context, int backgroundMode) {
        super(context);
        init();
        setBackgroundColor(backgroundMode);
    }

    public TDProgressSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void setBackgroundColor(int mode) {
        // The argument is read as one of the BACKGROUND_* modes rather than a colour, and the
        // view's own background is not set. Any other value leaves both paints unchanged.
        switch (mode) {
            case BACKGROUND_LIGHT:
                primaryPaint.setColor(ColorUtils.brandPrimaryColor(getContext()));
                secondaryPaint.setColor(ColorUtils.lightBlueColor(getContext()));
                break;
            case BACKGROUND_PURPLE:
                primaryPaint.setColor(Color.WHITE);
                secondaryPaint.setColor(colorBlue);
                break;
            case BACKGROUND_DARK:
                primaryPaint.setColor(Color.WHITE);
                secondaryPaint.setColor(0x80ffffff);
                break;
        }
    }

    private void init(){
        primaryPaint = new Paint();
        primaryPaint.setAntiAlias(true);
        secondaryPaint = new Paint();
        secondaryPaint.setAntiAlias(true);
        // Both paints must exist before this call, because setBackgroundColor writes to them.
        setBackgroundColor(BACKGROUND_LIGHT);

        // One full turn of 2π radians every 1050 ms. It starts here, so the spinner animates from
        // construction on; it stops while detached from the window and restarts when attached.
        rotationAnimator = ValueAnimator.ofFloat(0, 2.0f * (float)Math.PI);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.setDuration(1050);
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        rotationAnimator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The animator started in init may still be running at the first attach, so it is only
        // started here when it is not already started, for example after a detach cancelled it.
        if (rotationAnimator != null && !rotationAnimator.isStarted()) {
            rotationAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (rotationAnimator != null) {
            // Cancelling stops the update callbacks, so invalidate is no longer requested while
            // the view is off the window.
            rotationAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // All three sizes scale with the height alone. For a height of 100 px the dot radius is
        // 11.85, the orbit is 38.1 and the centre is 50, so the dots reach 49.95 px from the
        // centre and stay inside the view.
        int heightSize = getMeasuredHeight();

        circleRadius = 0.1185f * heightSize;
        orbitRadius = 0.381f * heightSize;
        center = heightSize / 2.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Dot k sits at the angle plus k times offset on a circle of orbitRadius. Subtracting the
        // cosine and sine from the centre places it on the opposite side, so at angle 0 the first
        // dot is orbitRadius to the left of the centre.
        float posX, posY;

        //draw the first circle
        posX = (float) (orbitRadius * Math.cos(angle));
        posY = (float) (orbitRadius * Math.sin(angle));
        canvas.drawCircle(center - posX, center - posY, circleRadius, primaryPaint);

        //second
        posX = (float) (orbitRadius * Math.cos(angle + offset));
        posY = (float) (orbitRadius * Math.sin(angle + offset));
        // Even-numbered dots use primaryPaint and odd-numbered dots use secondaryPaint, so the
        // colours alternate around the ring.
        canvas.drawCircle(center - posX, center - posY, circleRadius, secondaryPaint);

        //third
        posX = (float) (orbitRadius * Math.cos(angle + 2 * offset));
        posY = (float) (orbitRadius * Math.sin(angle + 2 * offset));
        canvas.drawCircle(center - posX, center - posY, circleRadius, primaryPaint);

        //fourth
        posX = (float) (orbitRadius * Math.cos(angle + 3 * offset));
        posY = (float) (orbitRadius * Math.sin(angle + 3 * offset));
        canvas.drawCircle(center - posX, center - posY, circleRadius, secondaryPaint);

        //fifth
        posX = (float) (orbitRadius * Math.cos(angle + 4 * offset));
        posY = (float) (orbitRadius * Math.sin(angle + 4 * offset));
        canvas.drawCircle(center - posX, center - posY, circleRadius, primaryPaint);

        //sixth
        posX = (float) (orbitRadius * Math.cos(angle + 5 * offset));
        posY = (float) (orbitRadius * Math.sin(angle + 5 * offset));
        canvas.drawCircle(center - posX, center - posY, circleRadius, secondaryPaint);
    }

    public void setColorScheme(Field field) {
        // The dark scheme is the default, so a null field, or a colour that matches none of the
        // cases below, keeps it.
        setBackgroundColor(BACKGROUND_DARK);

        if (field == null) {
            return;
        }

        // "white", "clear" or an empty string selects the light scheme.
        if (field.color.equals("white") || field.color.equals("clear") || field.color.isEmpty()) {
            setBackgroundColor(BACKGROUND_LIGHT);
        } else if (field.color.equals("purple")) {
            // When the primary and tertiary colours are both set and equal, the dark scheme is
            // kept instead of the purple one.
            if (ApiInstance.primaryColor != null && ApiInstance.tertiaryColor != null && ApiInstance.primaryColor.equals(ApiInstance.tertiaryColor)) {
                //primary and tertiary colors match: keep the dark scheme
            } else {
                setBackgroundColor(BACKGROUND_PURPLE);
            }
        }
    }
}
