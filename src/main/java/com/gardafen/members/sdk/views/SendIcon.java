/*
 * Draws a round chat button: a filled circle, an optional radial shade ring, and either a
 * microphone or a send-arrow bitmap, placed through one shared matrix. setMicMode fades the circle
 * between the active and passive colours over 300 ms, and mic mode is forced off unless the
 * controller is a ChatViewController. On touch the button is tinted while pressed. On release it
 * checks the network, runs a two-phase arrow fly-out and fly-in when in send mode, then fires the
 * click. The shared isAnimating flag makes the view decline touches while the colour or send
 * animation runs. setMicScale, resetMicScale and the send animation all write the same
 * arrowMatrix, so each overwrites the others' transform.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ChatViewController;
import com.gardafen.members.sdk.controllers.shared.BaseChatViewController;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.accessibility.BaseAccessibilityDelegate;
import com.gardafen.members.sdk.utils.extensions.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Send button icon.
 * In mic mode it shows microphone icon.
 *
 */
public class SendIcon extends View {

    public static final int COLOR_ACTIVE = 0xFF5B2F91;
    private final int colorPassive = 0xFF969696;

    private BaseChatViewController chatVC;
    private Paint circlePaint = new Paint();
    private RadialGradient circleShader;
    private Paint arrowPaint = new Paint();
    private Matrix arrowMatrix = new Matrix();
    private Paint circleShadePaint;
    private ValueAnimator va;
    /**
     * Resting circle colour: the mic-mode animator updates it, and touch handling restores
     * circlePaint to it after the pressed tint.
     */
    private int currentColor = colorPassive;

    private boolean isAnimating;
    /**
     * Starts true, so the mic bitmap is drawn first; onDraw reads this flag directly, while
     * isInMicMode also requires isMicModeAvailable.
     */
    private boolean isMicMode = true;
    private boolean isMicModeAvailable = false;

    /** This is mic/send button icon already rendered to bitmap. */
    private Bitmap mic, arrow;

    public SendIcon(Context context, BaseChatViewController chatVC)
    {
        super(context);

        this.chatVC = chatVC;
        // Mic mode is offered only to ChatViewController instances; for any other controller
        // setMicMode turns every request into false.
        isMicModeAvailable = chatVC instanceof ChatViewController;

        circlePaint.setAntiAlias(true);
        circlePaint.setColor(currentColor);

        circleShadePaint = new Paint();
        circleShadePaint.setAntiAlias(true);
        circleShadePaint.setAlpha(0);

        arrow = BitmapFactory.decodeResource(getResources(), R.drawable.icn_send);
        mic = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mic);
        // The delegate passes the content description, a disabled hint, the role name and the
        // action hint to the base accessibility delegate.
        ViewCompat.setAccessibilityDelegate(this, new SendAccessibilityDelegate(this));
    }


    private static class SendAccessibilityDelegate extends BaseAccessibilityDelegate<SendIcon> {

        public SendAccessibilityDelegate(@NotNull SendIcon sendIcon) {
            super(sendIcon);
        }

        @Nullable
        @Override
        protected String getTitlePrefix() {
            CharSequence text = getAccessibleView().getContentDescription();
            // An empty or null description becomes null, so no prefix is supplied.
            return !TextUtils.isEmpty(text) ? text.toString() : null;
        }

        @Nullable
        @Override
        protected String getTitleSuffix() {
            return !getAccessibleView().isEnabled() ? StringUtils.localized("Disabled. Type message to enable") : null;
        }

        @Nullable
        @Override
        protected String getLocalizedRoleName() {
            return StringUtils.localized("button");

        }

        @Nullable
        @Override
        protected String getLocalizedRoleActionDescription() {
            return StringUtils.localized("Double tap to send");
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Width gives both centre coordinates and the radius, so the circle fills the view only
        // when it is square.
        float r = getWidth() / 2f;
        canvas.drawCircle(r, r, r, circlePaint);
        drawCircleShader(canvas);

        // Both bitmaps use arrowMatrix, so the scale or translation set by the mic-level and send
        // animations applies to whichever icon is showing.
        if (isMicMode)
            canvas.drawBitmap(mic, arrowMatrix, arrowPaint);
        else
            canvas.drawBitmap(arrow, arrowMatrix, arrowPaint);
    }

    private void drawCircleShader(Canvas canvas)
    {
        /* Skip drawing while the shade is fully transparent. */
        if (circleShadePaint.getAlpha() == 0)
            return;

        float r = getHeight() / 2f;
        if (circleShader == null) {
            // Built once, on the first draw with a visible shade, using the size at that moment.
            // It is transparent up to 55% of the radius, half-alpha purple at 75%, and the full
            // active colour at the edge.
            circleShader = new RadialGradient(getWidth() / 2f, r, r, new int[]{0, 0x505B2F91, COLOR_ACTIVE}, new float[]{0.55f, 0.75f, 1f}, Shader.TileMode.MIRROR);
            circleShadePaint.setShader(circleShader);
        }
        canvas.drawCircle(getWidth() / 2f, r, r, circleShadePaint);
    }

    /** Set microphone mode, animating the circle color. */
    public void setMicMode(boolean b)
    {
        // Coerced before the equality check, so on a non-chat controller a request for true acts
        // like a request for false.
        if (!isMicModeAvailable)
            b = false;

        // No change means no animation is started and isAnimating stays as it is.
        if (isMicMode == b)
            return;

        if (va != null && va.isRunning()) {
            // Cancelling fires the old listener's onAnimationEnd, which clears isAnimating and va
            // before the new animator is assigned below.
            va.cancel();
        }

        isMicMode = b;

        // Entering mic mode runs the blend fraction from 0 to 1, and leaving runs it from 1 to 0,
        // so the two directions mirror each other.
        if (b)  va = ValueAnimator.ofFloat(0f, 1f);
        else    va = ValueAnimator.ofFloat(1f, 0f);

        va.setDuration(300);
        va.start();
        // Blocks onTouchEvent until the end listener below clears it.
        isAnimating = true;
        va.addUpdateListener(animation -> {
            currentColor = ColorUtils.blendColor(COLOR_ACTIVE, colorPassive, (Float) animation.getAnimatedValue());
            circlePaint.setColor(currentColor);
            invalidate();
        });

        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                isAnimating = false;
                va = null;
            }
        });
    }

    /** Scales the mic bitmap according to the given voice power. */
    public void setMicScale(float power)
    {
        // Clamps power to [-10, 15], so the scale factor stays in [0.8, 1.3]; for example, power 5
        // gives 1 + 5/50 = 1.1.
        if (power > 15)
            power = 15;
        else if (power < -10)
            power = -10;

        float f = 1 + (power / 50);

        float cX = getWidth() / 2f;
        float cY = cX;

        // Moving to the origin, scaling, then moving back scales about the view centre; the width
        // is used for the y centre as well.
        arrowMatrix.setTranslate(-cX, -cY);
        arrowMatrix.postScale(f, f);
        arrowMatrix.postTranslate(cX, cY);
        invalidate();
    }

    /** Reset mic scaling. */
    public void resetMicScale()
    {
        // Identity drops both any mic scale and any leftover send-animation offset.
        arrowMatrix.reset();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false declines the event, so a gesture that starts mid-animation is not
        // handled by this view.
        if (isAnimating)
            return false;

        // Only DOWN and MOVE show the pressed look (lighter tint, arrow alpha 175); UP, CANCEL and
        // any other action restore the resting look.
        if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
            circlePaint.setColor(currentColor);
            arrowPaint.setAlpha(255);
        }
        else {
            circlePaint.setColor(0xFF9168C4);
            arrowPaint.setAlpha(175);
        }

        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            // Offline release shows the error and returns before the send animation or the click;
            // the resting colours were already restored above.
            if (!Misc.isNetworkAvailable(getContext()))
            {
                chatVC.displayNoInternetError();
                invalidate();
                return true;
            }

            // Only send mode animates the arrow, and phase 1 ends by switching back to mic mode.
            if (!isMicMode)
                sendAnimationPhase1();

            // The click fires straight away, while the arrow animation has only just started.
            callOnClick();

            circlePaint.setColor(currentColor);
            arrowPaint.setAlpha(255);
        }

        invalidate();

        return true;
    }

    /** This two phase animation is fired on click in normal mode. */
    private void sendAnimationPhase1()
    {
        // Lifts the bitmap by 65% of the height while fading it out; with height 100 it ends at
        // -65 with alpha 0.
        ValueAnimator va1 = ValueAnimator.ofFloat(0, -getHeight() * 0.65f);
        va1.setDuration(300);
        va1.setInterpolator(new AccelerateInterpolator(1.1f));
        va1.start();
        isAnimating = true;
        va1.addUpdateListener(animation -> {
            // setTranslate replaces the whole matrix, dropping any mic scale.
            arrowMatrix.setTranslate(0, (Float)animation.getAnimatedValue());
            arrowPaint.setAlpha(Math.round((1f - animation.getAnimatedFraction()) * 255));
            invalidate();
        });
        va1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                sendAnimationPhase2();
                // Starts the colour animation alongside phase 2; both end listeners clear
                // isAnimating.
                setMicMode(true);
            }
        });
    }

    private void sendAnimationPhase2()
    {
        // Brings the bitmap from 65% of the height below its place back to 0 while fading it back
        // in.
        ValueAnimator va2 = ValueAnimator.ofFloat(getHeight() * 0.65f, 0);
        va2.setDuration(300);
        va2.setInterpolator(new DecelerateInterpolator(1.1f));
        va2.start();
        va2.addUpdateListener(animation -> {
            arrowMatrix.setTranslate(0, (Float)animation.getAnimatedValue());
            arrowPaint.setAlpha(Math.round(animation.getAnimatedFraction() * 255));
            invalidate();
        });
        va2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
            }
        });
    }

    public boolean isInMicMode() {
        return isMicModeAvailable && isMicMode;
    }

    /**
     * Alpha 0 skips the shade entirely through the early return in drawCircleShader; values 1 to
     * 255 show the ring.
     */
    public void setShadeAlpha(int alpha)
    {
        circleShadePaint.setAlpha(alpha);
        invalidate();
    }
}
