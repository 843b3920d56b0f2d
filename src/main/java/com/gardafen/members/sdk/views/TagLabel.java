/*
 * Draws a short white text label on a rounded rectangle and sizes its own layout params to fit
 * that text. setText stores the string, measures it with the label paint, writes the text width
 * plus padding on both sides and a font-scale-dependent height into the existing layout params,
 * and then invalidates. onDraw paints the background rectangle and then the text at a fixed
 * baseline. The background stays transparent until setColor is called. onConfigurationChanged
 * re-reads the font scale and the font, then remeasures, but only once a label exists. measureText
 * writes into getLayoutParams(), so layout params must already be attached before setText is
 * called.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.TDFonts;

public final class TagLabel extends View {
    private RectF backgroundRect = new RectF();
    private Paint paintBackground = new Paint();
    private Paint paintLabel = new Paint();

    private float backgroundRadius;
    private float sidePadding;

    private String label;

    private float labelYPos;
    private float height;
    private float density;
    private Context context;


    // region constructors

    public TagLabel(Context context)
    {
        super(context);

        init(context);
    }

    public TagLabel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    //endregion


    // region private methods

    private void setHeight() {
        // Reads the system font scale, defaulting to 1, so the height and baseline grow with the
        // user's text size; for example, density 2 and scale 1.3 give a height of 39 px and a
        // baseline of 28.99 px.
        float fontScale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, 1);
        this.height = 15f * this.density * fontScale;
        this.labelYPos = 11.15f * this.density * fontScale;
    }

    private void init(Context context)
    {
        this.context = context;
        this.density = getResources().getDisplayMetrics().density;

        // setHeight reads this.context and this.density, so both must be assigned above before
        // this call.
        setHeight();
        sidePadding = 4.0f * this.density;

        backgroundRadius = 4.0f * this.density;

        // LABEL PAINT
        paintLabel.setAntiAlias(true);
        paintLabel.setColor(Color.WHITE);
        setTextSize();

        // LETTER SPACING
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Letter spacing is in ems, so it scales with density; for example, density 3 gives
            // 0.12 em.
            paintLabel.setLetterSpacing(this.density / 25);
        }

        // BACKGROUND PAINT
        paintBackground.setAntiAlias(true);
        // Nothing visible is drawn behind the text until setColor supplies a colour.
        paintBackground.setColor(Color.TRANSPARENT);
    }

    private void setTextSize()
    {
        TDFont.setFont(paintLabel, TDFonts.tagLabelFont());
    }

    //endregion

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // BACKGROUND
        canvas.drawRoundRect(backgroundRect, backgroundRadius, backgroundRadius, paintBackground);

        // LABEL
        if (label != null) {
            canvas.drawText(label, sidePadding, labelYPos, paintLabel);
        }
    }

    // region public methods

    public void setText(String label)
    {
        // A null label is ignored and the previous label stays.
        if (label == null) return;

        this.label = label;

        measureText();

        invalidate();
    }

    //endregion

    // region private methods

    private void measureText()
    {
        Rect bounds = new Rect();
        paintLabel.getTextBounds(label, 0, label.length(), bounds);     // fills in bounds

        ViewGroup.LayoutParams params = this.getLayoutParams();

        // For example, with density 2 the padding is 8 px, so text measuring 50 px gives a width
        // of 66 px.
        params.width = Math.round(sidePadding * 2 + paintLabel.measureText(label));

        params.height = Math.round(height);

        // The background rectangle is set to the same pixel size written into the layout params.
        backgroundRect.set(0, 0, params.width, params.height);
    }

    //endregion

    // region public methods

    public void setColor(int color)
    {
        paintBackground.setColor(color);

        invalidate();
    }

    // endregion

    // region event handlers

    public void onConfigurationChanged() {
        // Before any label is set there is nothing to remeasure, and measureText would dereference
        // the null label.
        if (this.label == null) {
            return;
        }

        setHeight();
        setTextSize();

        measureText();

        invalidate();
    }

    //endregion
}
