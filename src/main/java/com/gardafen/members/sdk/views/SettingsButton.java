/*
 * Builds a settings-row button from a Field: the constructor applies margins, padding, colours,
 * the title, the icon tint and an optional status label, then decides whether this row stacks
 * under the previous SettingsButton. Stacking removes the bottom corners of the previous button
 * and the top corners of this one, so the two rows can draw as one block. onMeasure caches the
 * size, border width and corner radius and clears the path. onDraw then rebuilds the outline
 * lazily with FormTextFieldContainer helpers and draws an optional fill plus the border.
 * updateRightLabel creates a right-hand label on demand, and setTextSize reapplies fonts to
 * whichever labels exist, including after configuration changes.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

/**
 * A CallToActionButton subclass that can be used in Settings and other context
 */

public final class SettingsButton extends CallToActionButton {

    private Paint backgroundPaint;
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float cornerRadius;
    private float borderWidth;
    private int width;
    private int height;
    private Path path;
    private boolean noTopCorners;
    private boolean noBottomCorners;
    private TextView statusLabel;
    private Field field;
    private int textColor = Color.BLACK;
    private TextView rightLabel;

    public static String TYPE = "settingsButton";

    public static boolean create(Context context, ViewGroup parent, Field field, int index) {
        SettingsButton button = new SettingsButton(context, field);
        // The result reports whether the helper added the button; extra field layout params are
        // applied only inside a ConstraintLayout.
        final boolean added = UIFactory.Helpers.addFieldWithParams(context, parent, index, button, field);
        if (parent instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field);
        }
        return added;
    }

    public SettingsButton(Context context, Field field) {
        super(context, field);
        this.field = field;

        // Lets onDraw run for this container so the custom outline is painted.
        setWillNotDraw(false);

        // With a null field only the base setup and drawing flag apply; no margins, colours,
        // labels or stacking.
        if (field == null) return;

        int edgeSpacing = getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);
        int margin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // Footer rows drop the horizontal margin and keep only padding.
        margin = field.isFooter() ? 0 : margin;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.MITER);

        // Background color
        if (field.layout != null) {
            // Without a layout background colour, backgroundPaint stays null and onDraw draws only
            // the border.
            if (field.layout.backgroundColor != null) {
                backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                backgroundPaint.setColor(ColorUtils.colorForColorString(context, field.layout.backgroundColor));
            }
        }

        // Border color
        if (field.color.isEmpty()) {
            // An empty colour string falls back to a fixed gray border.
            borderPaint.setColor(0xffa9a9a9);
        } else {
            borderPaint.setColor(ColorUtils.colorForColorString(context, field.color));
        }

        // Padding
        int left = Math.round(field.padding.left * ApiInstance.density) + margin;
        // Shifts the row up by one separator size before adding padding and topMargin; for
        // example, a 1 px separator, padding.top 4 at density 2, and topMargin 0 give -1 + 8 + 0 =
        // 7.
        int top = -edgeSpacing + Math.round(field.padding.top * ApiInstance.density) + field.topMargin;
        int right = Math.round(field.padding.right * ApiInstance.density) + margin;
        int bottom = Math.round(field.padding.bottom * ApiInstance.density);
        layoutParams.setMargins(left, top, right, bottom);
        setLayoutParams(layoutParams);

        // Text color
        if (!field.textColor.isEmpty()) {
            textColor = ColorUtils.colorForColorString(context, field.textColor);
        }

        if (!field.title.isEmpty()) {
            label.setText(field.title);
            label.setTextColor(textColor);
            setTextSize();
            if (ApiInstance.isAutomatedTesting) {
                // Used only under automated testing: combines the field name with the upper-cased
                // title.
                String contentDescription = "_CallToActionButton_" + field.name + "|" + field.title.toUpperCase();
                setContentDescription(contentDescription);
            }
        }

        // Set Icon Color (if any)
        String iconColor = null;
        // The icon tint comes from a non-empty iconColor string in the field data, otherwise from
        // the text colour, otherwise from "lightGray".
        Object value = Misc.fieldDataObject(field, "iconColor");
        if (value instanceof String && !((String) value).isEmpty()) {
            iconColor = (String) value;
        } else {
            iconColor = (!field.textColor.isEmpty()) ? field.textColor : "lightGray";
        }
        icon.setColorFilter(ColorUtils.colorForColorString(context, iconColor));

        // Check if stacked below other SettingsButton
        Pair<Field, View> previousFieldPair = Misc.getPreviousField(field);
        if (shouldStackBelowView(previousFieldPair.first, previousFieldPair.second)) {
            SettingsButton previousButton = (SettingsButton) previousFieldPair.second;
            previousButton.removeBotCorners();
            // removeTopCorners also calls setButtonBackground, so both branches set the drawable
            // background.
            removeTopCorners();
        } else {
            setButtonBackground();
        }

        // Status label addition if applicable
        if (field.options.size() > 0) {
            // Only the first option is read. The empty-text return ends the constructor early, but
            // this is its final step, so nothing else is skipped.
            FieldOption status = field.options.get(0);

            if ((status.text.isEmpty())) return;
            statusLabel = new TextView(context);
            statusLabel.setBackgroundColor(Color.CYAN);
            RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            statusParams.addRule(RelativeLayout.CENTER_VERTICAL);
            statusParams.rightMargin = Math.round(ApiInstance.density * 10f);
            // Places the status text to the left of the icon, 10 dp from it.
            statusParams.addRule(RelativeLayout.LEFT_OF, icon.getId());
            statusLabel.setLayoutParams(statusParams);
            statusLabel.setText(status.text);
            statusLabel.setTextColor(getResources().getColor(R.color.lightGreenColor));
            setTextSize();
            addView(statusLabel);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Metrics are recomputed only when the measured size changes; clearing path makes the next
        // onDraw rebuild the outline at the new size.
        if (this.width != getMeasuredWidth() || this.height != getMeasuredHeight()) {
            this.width = getMeasuredWidth();
            this.height = getMeasuredHeight();
            this.borderWidth = borderWidth();
            borderPaint.setStrokeWidth(borderWidth);
            cornerRadius = cornerRadius();
            path = null;
        }
    }

    private float cornerRadius() {
        // Defaults to 4 dp unless the layout gives a corner radius, which is also scaled by
        // density.
        float corner = ApiInstance.density * 4;
        if (this.field != null && this.field.layout != null && this.field.layout.cornerRadius != null) {
            corner = this.field.layout.cornerRadius * ApiInstance.density;
        }
        return corner;
    }

    private float borderWidth() {
        // Defaults to the separator dimension unless the layout gives a border thickness in dp.
        float width = getResources().getDimension(R.dimen.gardafen_general_separator);
        if (this.field != null && this.field.layout != null && this.field.layout.borderThickness != null) {
            width = this.field.layout.borderThickness * ApiInstance.density;
        }
        return width;
    }

    private void removeTopCorners() {
        noTopCorners = true;
        setButtonBackground();
    }

    private void removeBotCorners() {
        noBottomCorners = true;
        setButtonBackground();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path depends on the width, height and corner flags cached earlier, so it is built
        // only when cleared or not yet made.
        if (path == null) {
            buildPath();
        }
        if (backgroundPaint != null) {
            canvas.drawPath(path, backgroundPaint);
        }
        canvas.drawPath(path, borderPaint);
    }

    private void buildPath() {
        // Half the stroke width keeps a stroke centred on the path inside the view bounds.
        float widthOffset = borderWidth / 2f;

        // If both flags are set, the no-corners path replaces the no-top-corners one. The
        // no-top-corners path uses a half-dp pull-down instead of widthOffset.
        if (noTopCorners) {
            float pullDown = ApiInstance.density / 2f;
            path = FormTextFieldContainer.buildPathNoTopCorners(width, height, pullDown, cornerRadius);
            if (noBottomCorners) {
                path = FormTextFieldContainer.buildPathNoCorners(width, height, widthOffset);
            }
            return;
        } else if (noBottomCorners) {
            path = FormTextFieldContainer.buildPathNoBotCorners(width, height, widthOffset, cornerRadius);
            return;
        }

        path = FormTextFieldContainer.buildDefaultPath(width, height, widthOffset, cornerRadius);
    }

    private void setButtonBackground() {
        setBackgroundResource(R.drawable.settings_button);
    }

    @Override
    public int getBottomMargin() {
        // Only rows marked last get the extra bottom padding; all others get 0.
        return field.params.contains("TDFieldOptionIsLast") ? getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_bottom_padding) : 0;
    }

    @Override
    public void onConfigurationChanged() {
        setTextSize();
    }

    private void setTextSize() {
        if (rightLabel != null) {
            TDFont.setFont(rightLabel, TDFonts.fieldBodyFont());
        }
        if (label != null) {
            TDFont.setFont(label, TDFonts.fieldBodyFont());
        }
        if (statusLabel != null) {
            TDFont.setFont(statusLabel, TDFonts.fieldBodyFont().inBold());
        }
    }

    public void updateRightLabel(String text, int color, boolean isBold) {
        // Created once; later calls only change its text, colour and typeface.
        if (rightLabel == null) {
            rightLabel = new TextView(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            if (icon != null) {
                params.addRule(RelativeLayout.LEFT_OF, icon.getId());
            }
            // 10 dp right margin, converted with the display density.
            int right = Math.round(getResources().getDisplayMetrics().density * 10f);
            params.setMargins(0, 0, right, 0);

            rightLabel.setLayoutParams(params);
            addView(rightLabel);
            setTextSize();
        }

        rightLabel.setText(text);
        rightLabel.setTextColor(color);

        // The bold or light typeface is applied on every call, after the initial setTextSize.
        TDFont font = TDFonts.fieldBodyFont();
        if (isBold) {
            rightLabel.setTypeface(font.inBold().getTypeface());
        } else {
            rightLabel.setTypeface(font.inLight().getTypeface());
        }
    }

    private boolean shouldStackBelowView(Field field, View previousView) {
        // Here field is the previous row's field, so the check reads whether that earlier row is
        // marked last.
        return previousView instanceof SettingsButton && !field.params.contains("TDFieldOptionIsLast");
    }

    @Override
    public void startActivityIndicatorView() {
        super.startActivityIndicatorView();
        // Applied after the base class starts the spinner, so the spinner gets a transparent
        // background.
        spinner.setBackgroundColor(Color.TRANSPARENT);
    }
}
