/*
 * Draws a rounded, outlined box behind the text of a multi-line chat input and keeps an activity
 * flag in step when the back key closes the keyboard. The constructor sets up the text style, the
 * stroke and fill paints, the corner radius and the padding. onMeasure recalculates the box only
 * when the measured size changes. onDraw paints the fill, then the stroke, then the text on top.
 * onScrollChanged moves the box's bottom edge with vertical scrolling, but never above the bottom
 * that was measured.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.extensions.ContextUtils;

/**
 * ChatPromptEditText is where the user can write messages in Chat.
 */
public class ChatPromptEditText extends EditText {
    private float strokeWidth;
    private int width;
    private int height;
    /**
     * Outline paint, drawn over the fill; its color can be changed later through
     * setStrokePaintColor.
     */
    private Paint strokePaint = new Paint();
    private Paint backgroundPaint = new Paint();
    private RectF backgroundRect = new RectF();
    /**
     * Bottom edge recorded at the last measure; onScrollChanged never lets the box end above it.
     */
    private float minBottom;
    private float cornerRadius;
    private ActivityBase activity;

    public ChatPromptEditText(ActivityBase context, String defaultValue) {
        super(context);
        this.activity = context;

        // Exclude this field from autofill
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        // Set hint if it is not empty
        if (defaultValue != null && !defaultValue.isEmpty()) {
            this.setHint(defaultValue);
        }

        // Set cursor color
        ColorUtils.setCursorColor(this, "purple");

        //== Text
        this.setTextColor(Color.BLACK);
        // Past four lines the text scrolls inside the field, and onScrollChanged then moves the
        // box's bottom.
        this.setMaxLines(4);

        //== Stroke
        strokeWidth = 1 * ApiInstance.density;
        // Math.round gives whole pixels, so the one-pixel line stays crisp. For example, a density
        // of 2.625 gives 2.625, which rounds to 3.
        strokeWidth = Math.round(strokeWidth);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(0xff979797);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);

        //== Background
        backgroundPaint.setStyle(Paint.Style.FILL);
        // Fully transparent until setBackgroundFillColor is called, so at first only the outline
        // shows.
        backgroundPaint.setColor(0x00000000);

        cornerRadius = 15 * ApiInstance.density;
        // For example, 15 × 2.625 = 39.375, which rounds to 39 px.
        cornerRadius = Math.round(cornerRadius);

        setPadding();
        // Replaces EditText's default background, so only the box drawn in onDraw is visible.
        this.setBackgroundResource(android.R.color.transparent);
        setTextSize();
    }

    /**
     * Set background fill color.
     * @param color Color.
     */
    public void setBackgroundFillColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    /**
     * Set stroke line color.
     * @param color Color.
     */
    public void setStrokePaintColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    /**
     * Set padding.
     */
    private void setPadding() {
        int vPad = ContextUtils.dpPixel(this.getContext(), R.dimen.spacing_16);
        // Left padding is 12dp and right padding is 50dp, so at a density of 2 that is 24 px and
        // 100 px. Top and bottom use the same spacing dimension.
        this.setPadding(Math.round(12 * ApiInstance.density), vPad, Math.round(50 * ApiInstance.density), vPad);
    }

    /**
     * Set font size.
     */
    private void setTextSize() {
        TDFont textFont = TDFonts.fieldTitleLabelFont();
        TDFont.setFont(this, textFont);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Skips the work when the size has not changed, so minBottom is not reset on every measure
        // pass.
        if (width != getMeasuredWidth() || height != getMeasuredHeight()) {
            width = getMeasuredWidth();
            height = getMeasuredHeight();

            // The box is inset by half the stroke width, because a stroke is centered on its path
            // and would otherwise be clipped at the view edge. For example, with width 1000 and
            // stroke 3, left = 1.5 and right = 998.5.
            float Dsw = strokeWidth / 2;
            // The top and bottom sit halfway into the vertical padding. For example, with
            // paddingTop 42 and stroke 3, top = 21 − 1.5 = 19.5.
            backgroundRect.top = getPaddingTop() / 2.0f - Dsw;
            backgroundRect.left = Dsw;
            backgroundRect.right = width - Dsw;
            backgroundRect.bottom = height - getPaddingBottom() / 2.0f - Dsw;
            minBottom = backgroundRect.bottom;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Fill first and outline second, both before super.onDraw, so the text is drawn on top of
        // the box.
        canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, backgroundPaint);
        canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, strokePaint);
        super.onDraw(canvas);
    }

    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);

        // Shifts the bottom by the scroll change. Scrolling from 0 to 30 adds 30, and scrolling
        // back to 0 subtracts 30 and returns it to minBottom.
        backgroundRect.bottom += vert - oldVert;
        if (backgroundRect.bottom < minBottom) {
            backgroundRect.bottom = minBottom;
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Matches both the down and up events of back. The event still goes to super, so the
        // keyboard closes as usual.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back key closes the keyboard
            activity.keyboardOpen = false;
        }
        return super.onKeyPreIme(keyCode, event);
    }

}
