/*
 * Draws a round button in a corner that, on tap, grows through two animated drawing phases into a
 * shadowed white panel holding views built by a controller. It shrinks back on a second tap, on
 * the close icon, or when the spinner starts. The click handlers call showIntroBubble or
 * hideIntroBubble, which resize the view and run a ValueAnimator between 0 and 100. Each frame
 * goes to setAnimatedValues, which updates the shared geometry fields, rebuilds the Path objects
 * through setPaths and invalidates; onDraw then paints whichever shapes the phase flags select.
 * The isAnimating and introBubbleShowing flags allow one run at a time and decide which way a tap
 * goes. setFields supplies the panel content and the controller, and setGlobalAction the action
 * fired by taps on the open panel.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

import java.util.ArrayList;

/**
 * Its activity-indicator callbacks swap the button icon for a spinner, so callers can show
 * progress on the button itself.
 */
public class NavBarOverlayLayout extends FrameLayout implements IndicatorViewActions {

    /**
     * Length in milliseconds of both the opening and the closing run; each drawing phase gets half
     * of it, 175 ms.
     */
    private static final int ANIM_DURATION = 350;

    /**
     * Geometry in view pixels shared by the path builders and onDraw: btn* bounds the round
     * button, bubble* the growing panel, vCutOut is the current depth of the step in the panel top
     * (up to maxVcutOut, 40dp), and bkgShadowAlpha is a 0 to 0.5 fraction of full shadow opacity.
     */
    private float btnLeft, btnTop, btnRight, btnBottom, bubbleLeft, bubbleTop, bubbleRight, bubbleBottom, maxVcutOut, vCutOut, bkgShadowAlpha;
    /**
     * phase2bRadius is the panel corner radius in phase 2, shrinking from radius to radiusFinal;
     * phase2hHeight is the height of the neck joining button and panel, shrinking from 2 * radius
     * to 0.
     */
    private float phase2bRadius, phase2hHeight, radius, radiusFinal;
    /**
     * viewWidth and viewHeight are the size reported in onMeasure; parentWidth and parentHeight
     * cache the parent size so the field container is only resized when that changes.
     */
    private int paddingH, paddingV, btnPaddingRight, closeBtnMargin, buttonSize, spinnerSize, viewHeight, viewWidth, parentWidth, parentHeight, arrowSize;
    private Path bubblePath = new Path();

    private Paint backgroundPaint = new Paint();
    private Paint backgroundShadowPaint = new Paint();
    /**
     * isAnimating blocks new open or close requests during a run; introBubbleShowing is set only
     * after opening finishes and cleared only after closing finishes.
     */
    private boolean isAnimating, introBubbleShowing;
    private AccelerateDecelerateInterpolator ai = new AccelerateDecelerateInterpolator();

    private FrameLayout.LayoutParams buttonIconLayoutParams, fieldsContainerLayoutParams, spinnerLayoutParams, arrowLayoutParams;
    private View actionHandlerView;
    /**
     * Select which shapes onDraw paints: drawPhase1 while the animator value is below 50,
     * drawPhase2 from 50 up; drawPhase2 stays true after opening so the panel body stays painted.
     */
    private boolean drawPhase1, drawPhase2;
    private Action globalAction;
    private Path shapePhase2c = new Path();
    private Path shapePhase2b = new Path();
    private Path shapePhase2h = new Path();
    private TDProgressSpinner spinner;
    /**
     * Bound to the looper of the thread that builds the view; used to start the opening animator
     * in a later message.
     */
    private Handler handler = new Handler();
    private ImageView buttonIcon, arrow;
    private LinearLayout fieldsContainer;
    private BaseViewController controller;

    public NavBarOverlayLayout(@NonNull Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        // Shadow layers set on a Paint for paths are only rendered by software drawing on many
        // Android versions, so the layer type is forced here and again by the setLayerType
        // override.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        buttonSize = getResources().getDimensionPixelSize(R.dimen.gardafen_nav_bar_overlay_button_size);
        spinnerSize = getResources().getDimensionPixelSize(R.dimen.gardafen_nav_bar_overlay_spinner_size);
        // Added before every other child, so it lies beneath the icon, spinner, arrow and field
        // container in drawing and touch order.
        setActionHandlerView();
        setButtonIcon(context);
        setSpinner(context);
        setArrow(context);

        // A tap anywhere on this view toggles the panel; both targets ignore the tap while a run
        // is in progress.
        this.setOnClickListener(v -> {
            if (introBubbleShowing) {
                hideIntroBubble();
            } else {
                showIntroBubble();
            }
        });

        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(Color.WHITE);

        // Shadow offset 2.25dp and blur 7.25dp scale with density, e.g. at density 2 an offset of
        // 4.5px and a blur of 14.5px.
        float shadowOffsetX = 2.25f * ApiInstance.density;
        float shadowOffsetY = shadowOffsetX;
        float shadowRadius = 7.25f * ApiInstance.density;
        int shadowColor = Color.BLACK;

        backgroundShadowPaint.setAntiAlias(true);
        backgroundShadowPaint.setColor(Color.BLACK);
        backgroundShadowPaint.setShadowLayer(shadowRadius, shadowOffsetX, shadowOffsetY, shadowColor);
        // The shadow starts invisible; onDraw raises its alpha from bkgShadowAlpha during phase 2
        // only.
        backgroundShadowPaint.setAlpha(0);

        paddingV = getResources().getDimensionPixelSize(R.dimen.gardafen_nav_bar_overlay_margin_top);
        paddingH = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        btnPaddingRight = Math.round(23.5f * ApiInstance.density);
        closeBtnMargin = Math.round(13f * ApiInstance.density);
        // Depth of the step cut into the panel top beside the button, and also the gap between the
        // button top and the top of the opened panel body.
        maxVcutOut = Math.round(40f * ApiInstance.density);

        // Starting corners equal half the button, so the shape begins as the button's circle;
        // radiusFinal (4dp) is the corner the opened panel ends with.
        radius = buttonSize / 2.0f;
        radiusFinal = 4.0f * ApiInstance.density;

        // setInitialSizes needs the layout params created by setButtonIcon, setSpinner and
        // setArrow, and setPaths needs those sizes, so this order matters; addFieldsContainer
        // reads paddingV and maxVcutOut, set above.
        setInitialSizes();
        setPaths();
        addFieldsContainer(context);
    }

    private void setArrow(Context context) {
        arrow = new ImageView(context);
        // A 10.5dp square pinned right; hidden until phase 2 and placed by setInitialSizes at the
        // top edge of the panel body.
        arrowSize = Math.round(10.5f * ApiInstance.density);
        arrowLayoutParams = new LayoutParams(arrowSize, arrowSize);
        arrowLayoutParams.gravity = Gravity.RIGHT;
        arrow.setLayoutParams(arrowLayoutParams);
        arrow.setImageResource(R.drawable.icn_nav_bar_arrow);
        arrow.setVisibility(View.INVISIBLE);
        addView(arrow);
    }

    private void addFieldsContainer(Context context) {
        fieldsContainer = new LinearLayout(context);
        fieldsContainer.setOrientation(LinearLayout.VERTICAL);
        fieldsContainer.setAlpha(0);
        // Width stays 0 until onMeasure sees the parent size and sets it to the parent width minus
        // both side margins.
        fieldsContainerLayoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        // paddingH holds the same general horizontal margin dimension, so the two cancel and the
        // left margin equals the call-to-action button padding.
        fieldsContainerLayoutParams.leftMargin = paddingH + getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_padding) - getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // Lines the fields up with the top of the panel body, which phase 2 draws at btnTop +
        // maxVcutOut.
        fieldsContainerLayoutParams.topMargin = Math.round(paddingV + maxVcutOut);
        fieldsContainer.setLayoutParams(fieldsContainerLayoutParams);
        addView(fieldsContainer);
    }

    /**
     * Rebuilds the panel content: the close icon first, then one view per field created by the
     * controller into the container with index -1. The controller is kept for the global action;
     * fields must not be null, and an empty list leaves only the close icon.
     */
    public void setFields(Context context, ArrayList<Field> fields, BaseViewController controller) {
        this.controller = controller;
        fieldsContainer.removeAllViews();
        setCloseButton(context);
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            controller.createViewForField(fieldsContainer, -1, field);
        }
    }

    private void setCloseButton(Context context) {
        ImageView closeImage = new ImageView(context);
        closeImage.setImageResource(R.drawable.icn_nav_bar_close);
        int extraRightMargin = Math.round(5 * ApiInstance.density);
        // Top and left padding of 13dp, right padding 5dp less (8dp) and no bottom padding,
        // keeping the icon near the panel's top right corner.
        closeImage.setPadding(closeBtnMargin, closeBtnMargin, closeBtnMargin - extraRightMargin, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT;
        closeImage.setLayoutParams(params);
        fieldsContainer.addView(closeImage);
        closeImage.setOnClickListener(v -> hideIntroBubble());
    }

    private void setButtonIcon(Context context) {
        buttonIcon = new ImageView(context);
        buttonIconLayoutParams = new LayoutParams(buttonSize, buttonSize);
        buttonIconLayoutParams.gravity = Gravity.RIGHT;
        buttonIcon.setLayoutParams(buttonIconLayoutParams);
        buttonIcon.setImageResource(R.drawable.icn_chat_bot);
        buttonIcon.setContentDescription("_button_chat_bot");
        addView(buttonIcon);
    }

    private void setSpinner(Context context) {
        spinner = new TDProgressSpinner(context);
        spinnerLayoutParams = new LayoutParams(spinnerSize, spinnerSize);
        spinnerLayoutParams.gravity = Gravity.RIGHT;
        spinner.setLayoutParams(spinnerLayoutParams);
        spinner.setVisibility(GONE);
        addView(spinner);
    }

    /**
     * Rebuilds only the paths the current phase draws: the stepped bubble in phase 1, otherwise
     * the button blob, panel body and neck. Every animation frame calls this after changing the
     * geometry fields.
     */
    private void setPaths() {

        float controllerAnchorX = getOffset(radius);

        if (drawPhase1) {
            setPhase1BubblePath(controllerAnchorX);
        } else {
            setPhase2tPath(controllerAnchorX);
            setPhase2bPath();
            setPhase2hPath(controllerAnchorX);
        }
    }

    /**
     * Distance from a corner's end point to its Bezier control point; radius / 1.8 lets cubics
     * approximate round corners, e.g. a 20px radius gives about 11.1px.
     */
    private float getOffset(float radius) {
        return radius / 1.8f;
    }

    /**
     * Traces a rounded rectangle clockwise from the top right; its top edge sits at bubbleTop over
     * the button but is lowered by vCutOut to the left of it, the two joined by an S-shaped step
     * centred on iconCenter.
     */
    private void setPhase1BubblePath(float controllerAnchorX) {
        bubblePath.reset();
        bubblePath.moveTo(bubbleRight - radius, bubbleTop);
        bubblePath.cubicTo(bubbleRight - radius + controllerAnchorX, bubbleTop,
                bubbleRight,
                bubbleTop + radius - controllerAnchorX, bubbleRight,
                bubbleTop + radius);
        bubblePath.lineTo(bubbleRight, bubbleBottom - radius);
        bubblePath.cubicTo(bubbleRight, bubbleBottom - radius + controllerAnchorX,
                bubbleRight - radius + controllerAnchorX, bubbleBottom,
                bubbleRight - radius, bubbleBottom);
        bubblePath.lineTo(bubbleLeft + radius, bubbleBottom);
        bubblePath.cubicTo(bubbleLeft + radius - controllerAnchorX, bubbleBottom,
                bubbleLeft, bubbleBottom - radius + controllerAnchorX,
                bubbleLeft, bubbleBottom - radius);
        // The left edge stops one radius below the lowered top, not below bubbleTop.
        bubblePath.lineTo(bubbleLeft, bubbleTop + vCutOut + radius);
        bubblePath.cubicTo(bubbleLeft, bubbleTop + vCutOut + radius - controllerAnchorX,
                bubbleLeft + radius - controllerAnchorX, bubbleTop + vCutOut,
                bubbleLeft + radius, bubbleTop + vCutOut);

        // half the horizontal room for the cut-out, at most one radius
        float distX = ((bubbleRight - radius) - (bubbleLeft + radius)) / 2.0f;
        // With bubbleLeft 0, bubbleRight 200 and radius 20 the free span is 160, half of it 80,
        // capped to 20, which puts iconCenter at 160.
        if (distX > radius) {
            distX = radius;
        }
        float controllerAnchorY = distX / 1.75f;
        float iconCenter = bubbleRight - radius - distX;
        float cutOutCenter = bubbleTop + vCutOut / 2.0f;
        float cutOutY = cutOutCenter;
        // When the step is deeper than one radius, the first half of the S ends one radius above
        // the lowered top and a vertical line joins the rest; e.g. vCutOut 80 and radius 20 put
        // cutOutY at bubbleTop + 60.
        if (cutOutCenter > bubbleTop + radius) {
            cutOutY = bubbleTop + vCutOut - radius;
        }
        // Only when the panel is wider than four radii is a straight run drawn along the lowered
        // top, up to three radii left of bubbleRight.
        if (bubbleRight - radius * 2 > bubbleLeft + radius + radius) {
            bubblePath.lineTo(bubbleRight - radius * 2 - radius, bubbleTop + vCutOut);
        }

        // Control offsets for the two halves of the S, taken from the horizontal room distX and
        // the vertical drop still left to cutOutY.
        float extraControlIconCenter = (distX - (bubbleTop + vCutOut - cutOutY)) * 0.5f;
        float extraControlCutOutCenter = (bubbleTop + vCutOut - cutOutY) / 1.75f;

        bubblePath.cubicTo(iconCenter - distX + controllerAnchorY, bubbleTop + vCutOut,
                iconCenter - extraControlIconCenter, cutOutY + extraControlCutOutCenter,
                iconCenter, cutOutY);

        // Vertical part of a deep step; cutOutY is reset so the second half of the S starts one
        // radius below bubbleTop.
        if (cutOutCenter > bubbleTop + radius) {
            bubblePath.lineTo(iconCenter, bubbleTop + radius);
            cutOutY = bubbleTop + radius;
        }
        bubblePath.cubicTo(iconCenter + extraControlIconCenter, cutOutY - extraControlCutOutCenter,
                bubbleRight - radius - controllerAnchorY, bubbleTop,
                bubbleRight - radius, bubbleTop);

        bubblePath.close();
    }

    /**
     * Builds the neck joining the button blob to the panel body: it rises phase2hHeight above tTop
     * near the button, curves down the right side to the body's upper corner and runs back along
     * tTop; as phase2hHeight falls to 0 it flattens into the body's top edge.
     */
    private void setPhase2hPath(float controllerAnchorX) {
        shapePhase2h.reset();
        // tTop is the top of the panel body, maxVcutOut below the button top.
        float tTop = btnTop + maxVcutOut;
        float controllerAnchorY = getOffset(phase2hHeight / 2.0f);
        float p3Y = tTop - phase2hHeight;
        float p5Y = tTop - phase2hHeight / 2.0f;
        float p7Y = tTop + phase2bRadius - phase2hHeight / 2.0f;
        shapePhase2h.moveTo(btnRight - radius, tTop - phase2hHeight);
        shapePhase2h.cubicTo(bubbleRight - radius, p3Y,
                bubbleRight, p7Y - controllerAnchorY,
                bubbleRight, p7Y);
        shapePhase2h.cubicTo(bubbleRight, p7Y,
                bubbleRight, tTop + phase2bRadius,
                bubbleRight, tTop + phase2bRadius);
        shapePhase2h.lineTo(bubbleRight - buttonSize - radius, tTop);
        shapePhase2h.cubicTo(bubbleRight - buttonSize - radius + controllerAnchorX, tTop,
                bubbleRight - buttonSize, p5Y + controllerAnchorY,
                bubbleRight - buttonSize, p5Y);
        shapePhase2h.cubicTo(bubbleRight - buttonSize, p5Y - controllerAnchorY,
                btnRight - radius, p3Y,
                btnRight - radius, p3Y);
        shapePhase2h.close();
    }

    /**
     * Panel body: a rounded rectangle from tTop to bubbleBottom and bubbleLeft to bubbleRight with
     * corner radius phase2bRadius, so its corners tighten from the button's curve to 4dp during
     * phase 2.
     */
    private void setPhase2bPath() {
        shapePhase2b.reset();
        float tTop = btnTop + maxVcutOut;
        float bRadius = phase2bRadius;
        float controllerAnchorX = getOffset(bRadius);
        shapePhase2b.moveTo(bubbleRight - bRadius, tTop);
        shapePhase2b.cubicTo(bubbleRight - bRadius + controllerAnchorX, tTop,
                bubbleRight,
                tTop + bRadius - controllerAnchorX,
                bubbleRight,
                tTop + bRadius);
        shapePhase2b.lineTo(bubbleRight, bubbleBottom - bRadius);
        shapePhase2b.cubicTo(bubbleRight, bubbleBottom - bRadius + controllerAnchorX,
                bubbleRight - bRadius + controllerAnchorX,
                bubbleBottom,
                bubbleRight - bRadius,
                bubbleBottom);
        shapePhase2b.lineTo(bubbleLeft + bRadius, bubbleBottom);
        shapePhase2b.cubicTo(bubbleLeft + bRadius - controllerAnchorX, bubbleBottom,
                bubbleLeft, bubbleBottom - bRadius + controllerAnchorX,
                bubbleLeft, bubbleBottom - bRadius);
        shapePhase2b.lineTo(bubbleLeft, tTop + bRadius);
        shapePhase2b.cubicTo(bubbleLeft, tTop + bRadius - controllerAnchorX,
                bubbleLeft + bRadius - controllerAnchorX, tTop,
                bubbleLeft + bRadius, tTop);
        shapePhase2b.close();
    }

    /**
     * Button blob made of four cubics inside the btn bounds; during phase 2 btnBottom moves from
     * btnTop + maxVcutOut to btnTop + buttonSize, and the blob's height follows it.
     */
    private void setPhase2tPath(float controllerAnchorX) {
        shapePhase2c.reset();
        shapePhase2c.moveTo(btnRight - radius, btnTop);
        shapePhase2c.cubicTo(btnRight - radius + controllerAnchorX, btnTop, btnRight, btnTop + radius - controllerAnchorX, btnRight, btnTop + radius);
        shapePhase2c.cubicTo(btnRight, btnBottom - radius + controllerAnchorX, btnRight - radius + controllerAnchorX, btnBottom, btnRight - radius, btnBottom);
        shapePhase2c.cubicTo(btnLeft + radius - controllerAnchorX, btnBottom, btnLeft, btnBottom - radius + controllerAnchorX, btnLeft, btnTop + radius);
        shapePhase2c.cubicTo(btnLeft, btnTop + radius - controllerAnchorX, btnLeft + radius - controllerAnchorX, btnTop, btnLeft + radius, btnTop);
        shapePhase2c.close();
    }

    /**
     * Closes the panel by running the animator from 100 down to 0 through the same per-frame code
     * as opening; does nothing unless the panel is fully open and idle.
     */
    public void hideIntroBubble() {
        if (!isAnimating && introBubbleShowing) {
            // Taps on the panel body stop triggering the global action as soon as closing starts.
            actionHandlerView.setVisibility(GONE);

            // Captures the open geometry so each frame can interpolate between the button bounds
            // and the open panel.
            float startLeft = btnLeft, startRight = bubbleLeft, startTop = getButtonBottom(), startBottom = bubbleBottom;
            isAnimating = true;

            ValueAnimator va = ValueAnimator.ofFloat(100, 0);
            int mDuration = ANIM_DURATION;
            va.setDuration(mDuration);
            va.addUpdateListener(animation -> setAnimatedValues(animation, startLeft, startRight, startTop, startBottom));
            va.start();
            va.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Restores the collapsed sizes and paths and asks for a new layout so
                    // onMeasure shrinks the view back to the button area; clearing the phase flags
                    // leaves onDraw painting only the button circle.
                    isAnimating = false;
                    setInitialSizes();
                    setPaths();
                    NavBarOverlayLayout.this.requestLayout();
                    introBubbleShowing = false;
                    drawPhase1 = false;
                    drawPhase2 = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    /**
     * Applies one frame. value is the animator value (0 to 100) and the animated fraction its 0 to
     * 1 progress. Below 50 the cut-out step grows with the eased, doubled fraction; from 50 the
     * second half of the fraction, eased and rescaled to 0 to 100, moves the button bottom, body
     * corner radius, neck height and right edge.
     */
    private void setAnimatedValues(ValueAnimator animation, float startLeft, float startRight, float startTop, float targetTop) {
        float value = ((Float) (animation.getAnimatedValue())).floatValue();
        bubbleLeft = NavigationController.getInterpolatedValue(startLeft, startRight, value);
        bubbleBottom = NavigationController.getInterpolatedValue(startTop, targetTop, value);

        if (value < 50) {
            drawPhase1 = true;
            drawPhase2 = false;
        } else {
            drawPhase2 = true;
            drawPhase1 = false;
        }
        if (drawPhase1) {
            arrow.setVisibility(INVISIBLE);
            // Phase 1 spans the first half of the run: fraction 0.25 doubles to 0.5, which the
            // accelerate-decelerate curve maps to 0.5, i.e. 50 on the 0 to 100 scale.
            vCutOut = NavigationController.getInterpolatedValue(0, maxVcutOut, ai.getInterpolation(animation.getAnimatedFraction() * 2) * 100);
        } else {
            arrow.setVisibility(VISIBLE);
            vCutOut = maxVcutOut;
            // Fraction 0.75 becomes (0.75 - 0.5) * 2 = 0.5, eased to 0.5, so 50 on the 0 to 100
            // scale.
            float anim1Value = ai.getInterpolation((animation.getAnimatedFraction() - 0.5f) * 2) * 100;
            btnBottom = NavigationController.getInterpolatedValue(btnTop + maxVcutOut, btnTop + buttonSize, anim1Value);
            phase2bRadius = NavigationController.getInterpolatedValue(radius, radiusFinal, anim1Value);
            phase2hHeight = NavigationController.getInterpolatedValue(radius * 2, 0, anim1Value);
            // The panel widens to the view's right edge minus the side margin.
            bubbleRight = NavigationController.getInterpolatedValue(btnRight, viewWidth - paddingH, anim1Value);
        }

        setPaths();

        setLabelAlpha(value);
        setShadowAlpha(value);
        invalidate();
    }

    /**
     * Shadow opacity stays 0 in phase 1 and rises to half at 100; e.g. percent 75 gives 0.25,
     * drawn as alpha 64 of 255.
     */
    private void setShadowAlpha(float percent) {
        if (percent < 50) {
            bkgShadowAlpha = 0;
        } else {
            bkgShadowAlpha = (percent - 50) / 100;
        }
    }

    /**
     * Fields stay hidden until 80 and fade in over the last fifth: 90 gives alpha 0.5 and 100
     * gives 1.
     */
    private void setLabelAlpha(float percent) {
        if (percent < 80) {
            fieldsContainer.setAlpha(0);
        } else {
            fieldsContainer.setAlpha(5 * (percent - 80) / 100);
        }
    }

    /**
     * Collapsed layout: the view is just big enough for the button and its margins,
     * btnPaddingRight + buttonSize + paddingH wide and buttonSize + 2 * paddingV high, and the
     * arrow is parked at the body's top edge ready for phase 2.
     */
    private void setInitialSizes() {
        viewWidth = btnPaddingRight + buttonSize + paddingH;
        viewHeight = getButtonHeight() + paddingV;
        buttonIconLayoutParams.topMargin = paddingV;
        buttonIconLayoutParams.rightMargin = btnPaddingRight;
        // Centres the spinner on the button; a 48px button and a 24px spinner give a 12px inset on
        // each side.
        int spinnerMargin = Math.round((buttonSize - spinnerSize) / 2.0f);
        spinnerLayoutParams.topMargin = paddingV + spinnerMargin;
        spinnerLayoutParams.rightMargin = btnPaddingRight + spinnerMargin;
        bubbleTop = paddingV;
        btnLeft = paddingH;
        btnTop = paddingV;
        btnRight = bubbleLeft + buttonSize;
        btnBottom = getButtonHeight();
        arrowLayoutParams.rightMargin = Math.round(32.25f * ApiInstance.density);
        // Puts the arrow's bottom 2dp below the body top (paddingV + maxVcutOut), so it overlaps
        // the panel edge.
        arrowLayoutParams.topMargin = Math.round(paddingV + maxVcutOut - arrowSize + 2 * ApiInstance.density);
    }

    private int getButtonHeight() {
        return buttonSize + paddingV;
    }

    private float getButtonLeft() {
        return ((View) getParent()).getWidth() - buttonSize - paddingH;
    }

    private float getButtonBottom() {
        return paddingV + buttonSize;
    }

    /**
     * Sums the children's measured heights plus vertical margins from the last measure pass;
     * children must carry margin layout params, which LinearLayout gives them. Returns 0 with no
     * children or before any measure.
     */
    private int getTotalFieldsHeight() {
        int height = 0;
        for (int i = 0; i < fieldsContainer.getChildCount(); i++) {
            View v = fieldsContainer.getChildAt(i);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            height += v.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        return height;
    }

    /**
     * Opens the panel only when idle and closed: the view grows to the parent size and the button
     * moves to its right edge before the animator starts, so the shape can grow inside it.
     */
    private void showIntroBubble() {
        if (!isAnimating && !introBubbleShowing) {
            float startTop = getButtonBottom();
            // Panel height: the fields plus the step depth plus top and bottom padding, rounded to
            // whole pixels.
            float targetHeight = Math.round(getTotalFieldsHeight() + maxVcutOut + 2 * paddingV);
            isAnimating = true;
            viewWidth = parentWidth;
            viewHeight = parentHeight;
            btnRight = viewWidth - btnPaddingRight;
            bubbleLeft = btnLeft = btnRight - buttonSize;
            bubbleRight = btnRight;
            bubbleBottom = getButtonBottom();
            float startLeft = btnLeft, targetLeft = paddingH;
            setPaths();
            NavBarOverlayLayout.this.requestLayout();
            // Defers the animator to a later message on the handler's looper, after the resize has
            // been requested; the start and target values are captured now.
            handler.post(() -> {
                ValueAnimator va = ValueAnimator.ofFloat(0, 100);
                int mDuration = ANIM_DURATION;
                va.setDuration(mDuration);
                va.addUpdateListener(animation -> setAnimatedValues(animation, startLeft, targetLeft, startTop, targetHeight));
                va.start();
                va.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isAnimating = false;
                        introBubbleShowing = true;
                        // Only once fully open is the tap area for the global action sized to the
                        // panel and shown.
                        positionActionHandlerView();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            });
        }

    }

    /**
     * Covers the panel body below the step with a transparent tap target, inset by the horizontal
     * margin and reaching down to bubbleBottom; e.g. bubbleBottom 400 with a 120px top margin
     * gives a height of 280.
     */
    private void positionActionHandlerView() {
        actionHandlerView.setVisibility(VISIBLE);
        int margins = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        LayoutParams lp = (LayoutParams) actionHandlerView.getLayoutParams();
        lp.leftMargin = lp.rightMargin = margins;
        lp.topMargin = Math.round(paddingV + maxVcutOut);
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = Math.round(bubbleBottom - lp.topMargin);
        NavBarOverlayLayout.this.requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured first, so their measured heights are ready for
        // getTotalFieldsHeight.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // parent view measurements
        int width = ((View) getParent()).getWidth();
        int height = ((View) getParent()).getHeight();
        // The parent must be a View; the container's new size goes into its layout params and
        // takes effect on a following measure pass.
        if (parentWidth != width || parentHeight != height) {
            parentWidth = width;
            parentHeight = height;

            fieldsContainerLayoutParams.width = parentWidth - (2 * fieldsContainerLayoutParams.leftMargin);
            fieldsContainerLayoutParams.height = parentHeight;
        }

        // Reports the size chosen by setInitialSizes or showIntroBubble, ignoring the measure
        // specs.
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // draw main circle
        canvas.drawCircle(btnLeft + radius, btnTop + radius, radius, backgroundPaint);

        // Shadow paint first, then the white fill over the same path, so only the offset shadow
        // shows around the body.
        if (drawPhase2) {
            backgroundShadowPaint.setAlpha(Math.round(bkgShadowAlpha * 255));
            canvas.drawPath(shapePhase2b, backgroundShadowPaint);
            canvas.drawPath(shapePhase2b, backgroundPaint);
        }

        // The button blob and neck are only needed while morphing; once open, the body and the
        // button circle are drawn alone.
        if (isAnimating) {
            if (drawPhase1) {
                canvas.drawPath(bubblePath, backgroundPaint);
            } else if (drawPhase2) {
                canvas.drawPath(shapePhase2c, backgroundPaint);
                canvas.drawPath(shapePhase2h, backgroundPaint);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    public void startActivityIndicatorView() {
        buttonIcon.setVisibility(GONE);
        spinner.setVisibility(VISIBLE);
        hideIntroBubble();
    }

    @Override
    public void stopActivityIndicatorView() {
        buttonIcon.setVisibility(VISIBLE);
        spinner.setVisibility(GONE);
    }

    @Override
    public void setLayerType(int layerType, @Nullable Paint paint) {
        super.setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setIconResource(int resourceId) {
        buttonIcon.setImageResource(resourceId);
    }

    public void setIconColor(int color) {
        buttonIcon.setColorFilter(color);
    }

    /**
     * True from the start of opening until closing finishes.
     */
    public boolean isBubbleOpen() {
        return introBubbleShowing || isAnimating;
    }

    public void setGlobalAction(Action action) {
        this.globalAction = action;
    }

    /**
     * Transparent tap target for the panel body; a tap starts the spinner, which also closes the
     * panel, and passes globalAction to the controller, only when both have been set.
     */
    private void setActionHandlerView() {
        actionHandlerView = new View(getContext());
        actionHandlerView.setOnClickListener(v -> {
            if (controller != null && globalAction != null) {
                NavBarOverlayLayout.this.startActivityIndicatorView();
                controller.handleAction(globalAction, null);
            }
        });
        addView(actionHandlerView);
        actionHandlerView.setVisibility(View.GONE);
    }

}
