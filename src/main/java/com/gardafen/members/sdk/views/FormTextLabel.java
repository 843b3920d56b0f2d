/*
 * A form row that shows the field title as plain, Markdown, or HTML text, optionally with a tinted
 * icon before or after it, and sends clicks to the field's click listener. Options in field.params
 * choose the layout parameters, font, icon spacing, and footer padding. When a click listener
 * exists, the row handles touches itself: it highlights the label and dims the icon while pressed,
 * then clicks on release. Its value is the field text with dollar signs removed, and setting a
 * value has no effect.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.FormFields;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.ActionableLabelAccessibilityDelegate;

/**
 * A FormTextLabel implements a Field UI for a text label or icon, with an optional click action
 * and optional title.
 */

public final class FormTextLabel extends LinearLayout implements FieldValueHandler {

    /**
     * Public so other views, such as FormSlider, can change its color and font directly.
     */
    public FormTextLabelTextView label;
    public ImageView image;

    private Field field;
    /**
     * Resting text color, restored after a press; the highlight color is derived from it.
     */
    private int labelColor = Color.BLACK;

    private enum IconPosition {LEFT, RIGHT}

    // Constructor

    public FormTextLabel(final Context context, final Field field) {
        super(context);

        this.field = field;
        this.field.view = this;

        // Single-line and same-line labels get wrap-content RelativeLayout params, optionally
        // right-aligned; other labels keep whatever the parent assigns.
        if (field.params.contains("TDFieldOptionSingleLine") ||
                field.params.contains("TDFieldOptionSameLine")) {

            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (field.params.contains("TDFieldOptionRight"))
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            setLayoutParams(params);
        }

        label = new FormTextLabelTextView(context, field);
        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(0, 0, 0, 0);
        label.setLayoutParams(labelParams);

        // Markdown wins over HTML when both options are present.
        if (field.params.contains("TDFieldOptionMarkdown")) {

            Misc.setTextWithMarkdown(context, label, field.title);

        }
        else if (field.params.contains("TDFieldOptionHTML")) {

            label.setText(Html.fromHtml(field.title));

        }
        else {

            label.setText(field.title);
        }

        // Must run after the label is created, because it writes the font onto it.
        setTextSize();

        // When textColor is empty, the label keeps black as its resting color.
        if (!field.textColor.isEmpty()) {

            labelColor = ColorUtils.colorForColorString(context, field.textColor);
            label.setTextColor(labelColor);
        }

        label.setDefaultKerning();

        // A left icon is added before the label and any other icon after it, which sets their
        // order in the horizontal layout.
        if (!field.image.isEmpty()) {
            if (field.params.contains("TDFieldOptionIconLeft")) {
                addIconView(IconPosition.LEFT);
                addView(label);
            }
            else {
                addView(label);
                addIconView(IconPosition.RIGHT);
            }
        }
        else {
            addView(label);
        }

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (field.clickActionListener != null)
                    field.clickActionListener.onFieldClicked(field);
            }
        });

        this.field.view = this;

        // Footer labels without an icon get equal top and bottom padding.
        if (field.isFooter() && field.image.isEmpty()) {

            int paddingBottom = getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_label_bottom_padding);
            this.setPadding(0, paddingBottom, 0, paddingBottom);
        }

        this.setFocusable(FieldUtils.isFocusable(field));
        // Blocks focus on child views, so the whole row is one focus target.
        this.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        this.setBackgroundResource(R.drawable.gardafen_bg_general_focusable);

        // AccessibilityDelegate
        ViewCompat.setAccessibilityDelegate(this, new ActionableLabelAccessibilityDelegate(this, field, label));
    }

    private void addIconView(IconPosition position) {

        // The helper may return null; then no icon is added and image stays null, which
        // setPressedState checks.
        image = FormFields.getImageViewForResourceName(getContext(), field.image);
        if (image != null) {

            image.setColorFilter(ColorUtils.colorForColorString(getContext(), field.color));

            // The returned view must already carry LinearLayout params; they are changed in place
            // before addView.
            LayoutParams imageLayoutParams = (LayoutParams) image.getLayoutParams();

            int iconPadding;

            if (field.params.contains("TDFieldOptionLabelFax")) {

                iconPadding = getResources().getDimensionPixelSize(R.dimen.spacing_22);

            }
            else if (field.params.contains("TDFieldOptionAdjustIcon")) {
                iconPadding = getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_label_icon_mh_horizontal_padding);
                // Adjusted icons are also pushed down by 1 dp.
                imageLayoutParams.topMargin = Math.round(getResources().getDisplayMetrics().density * 1);
            }
            else {
                iconPadding = getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_label_icon_normal_padding);
            }

            setIconHorizontalMargin(position, imageLayoutParams, iconPadding);
            imageLayoutParams.gravity = Gravity.CENTER_VERTICAL;

            addView(image);
        }
    }

    /**
     * The margin goes on the side facing the label: a left icon gets a right margin and a right
     * icon gets a left margin.
     */
    private void setIconHorizontalMargin(IconPosition position, LayoutParams params, int margin) {
        switch (position) {
            case LEFT:
                params.rightMargin = margin;
                break;
            case RIGHT:
                params.leftMargin = margin;
                break;
            default:
                break;
        }
    }

    /*
     * FieldValueHandler
     **********************************************************************************************/

    // Returns the field's text with any "$" removed, or null when there is no text.

    public String getFieldValue() {

        String cleanedValue = null;

        if (!field.text.isEmpty()) {

            // Removes every "$", so "$12.50" becomes "12.50".
            cleanedValue = field.text.replace("$", "");

        }

        return cleanedValue;
    }

    public void setFieldValue(Object value) {

        // a label's value cannot be set
    }

    @Override
    public int getBottomMargin() {

        // The same dimension used for footer padding, independent of the field.
        return getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_label_bottom_padding);
    }

    @Override
    public void conditionalFieldAction() {
    }

    public Field getField() {
        return field;
    }

    /**
     * Framework touches always complete the click; the two-argument overload lets callers forward
     * events without firing it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return onTouchEvent(event, true);
    }

    public boolean onTouchEvent(MotionEvent event, boolean settleClick) {

        // Without a click listener, default View touch handling applies.
        if (field.clickActionListener == null)
            return super.onTouchEvent(event);

        // DOWN and MOVE count as pressed; UP, CANCEL, and any other action release, so CANCEL
        // un-highlights without clicking.
        if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE))
            setPressedState(true);
        else
            setPressedState(false);

        if (event.getAction() == MotionEvent.ACTION_UP && settleClick)
            callOnClick();

        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    private void setTextSize() {

        TDFont textFont = TDFonts.fieldHeaderFont();

        if (field.params.contains("TDFieldOptionFontHeader")) {
            TDFont.setFont(label, textFont);
            // Header text is pulled up by 6 dp of negative padding; at density 3 that is -18 px.
            label.setPadding(0, -Math.round(getResources().getDisplayMetrics().density * 6), 0, 0);

        }
        else if (field.params.contains("TDFieldOptionFontMediumHeader")) {
            TDFont.setFont(label, textFont);
        }
        else {
            // For other fonts, the label applies its own sizing.
            label.onConfigurationChanged();
        }
    }

    private void setPressedState(boolean pressed) {

        if (pressed) {

            if (image != null) {

                // The icon drops to 45% opacity while pressed.
                image.setAlpha(.45f);
            }

            label.setTextColor(ColorUtils.getHighlightColor(labelColor));

        }
        else {

            if (image != null) {

                image.setAlpha(1f);
            }

            label.setTextColor(labelColor);
        }
    }

    public void onConfigurationChanged() {
        setTextSize();
    }


}
