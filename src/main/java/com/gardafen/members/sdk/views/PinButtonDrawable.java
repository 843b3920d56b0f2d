/*
 * Draws a circular PIN-pad button on top of a StateListDrawable. It has an optional ring of one
 * density-pixel stroke, a fill of the colour blended 30% over white while pressed, and optional
 * centred text. Pressed state is found by scanning getState for state_pressed. Text metrics are
 * measured only in setTextSize, so text is centred correctly only after that call.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.graphics.ColorUtils;

import com.gardafen.members.sdk.utils.TDFonts;

public final class PinButtonDrawable extends StateListDrawable {

    private Paint solidPaint;

    private Paint borderPaint;
    private Rect textBounds;
    private float textWidth;
    private float density;
    private boolean drawBorder = true;
    public int color = 0xFF000000;

    private Paint textPaint;
    private String text;

    public PinButtonDrawable(Context c, int color, String txt) {
        solidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint();
        textBounds = new Rect();
        addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.TRANSPARENT));
        density = c.getResources().getDisplayMetrics().density;
        this.color = color;
        textPaint.setColor(color);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(TDFonts.lightFont().getTypeface());
        text = txt;
    }

    public PinButtonDrawable(Context c, int color, boolean border) {
        // The String cast selects the text constructor; text stays null, so no label is drawn.
        this(c, color, (String)null);
        this.drawBorder = border;
    }

    @Override
    public void draw(Canvas canvas) {
        // The border paint is created on the first draw. solidPaint already exists from the
        // constructor.
        if (drawBorder && borderPaint == null) setBorderPaint();
        if (solidPaint == null) setSolidPaint();
        int width = getBounds().width();
        if (isPressed()) {
            solidPaint.setColor(ColorUtils.blendARGB(Color.WHITE, color, 0.3f));
            // The circle is centred at (width/2, width/2), so it assumes square bounds. Shrinking
            // the radius by density/2 keeps a stroke of width density inside the bounds.
            canvas.drawCircle(((float)width)/2f, ((float)width)/2f, ((float)width)/2f - (density/2f), solidPaint);
        }
        if (drawBorder) {
            borderPaint.setColor(color);
            canvas.drawCircle(((float)width)/2f, ((float)width)/2f, ((float)width)/2f - (density/2f), borderPaint);
        }
        if (text != null) {
            // x centres the measured advance width. y places the baseline so that the text bounds
            // sit vertically centred. For example, width 100 and a text height of 30 give y =
            // 100−35 = 65.
            float x = ((float)width - textWidth)/2f;
            float y = width - ((float)(width - textBounds.height()))/2f;
            canvas.drawText(text, x, y, textPaint);
        }
    }

    private boolean isPressed() {
        boolean res = false;
        for (int i=0; i<getState().length; ++i) {
            if (getState()[i] == android.R.attr.state_pressed) {
                res = true;
                break;
            }
        }
        return res;
    }

    private void setSolidPaint() {
        solidPaint.setAntiAlias(true);
    }

    private void setBorderPaint() {
        this.borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(density);
    }

    /**
     * Caches the text bounds and width used by draw(). When there is no text, it does nothing.
     */
    public void setTextSize(float size) {
        if (text!=null) {
            textPaint.setTextSize(size);
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            textWidth = textPaint.measureText(text);
            invalidateSelf();
        }
    }

}
