/*
 * A vertical form row that wraps a TDSlider and, when the field has a title, a bold label above
 * it. Value and score requests are passed through to the slider. setFieldValue maps an option's
 * value string to a slider position in proportion to that option's index. A layout listener
 * reapplies fonts and margins whenever the measured size changes. onDraw lets the slider paint its
 * step labels onto this layout's canvas.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.FieldScoreHandler;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

/**
 * A FormSlider displays a TDSlider in a fields list, optionally with a title. A slider implements a Slider control.
 */

public final class FormSlider extends LinearLayout implements
        FieldScoreHandler,
        FieldValueHandler {

    /**
     * Type key that identifies slider fields.
     */
    public static String TYPE = "slider";

    private FormTextLabel labelView;

    private TDSlider sliderView;

    private Field field;

    private int width, height;

    /**
     * Always returns true. It builds the row, inserts it into the root at index, and for a
     * ConstraintLayout root also applies the field's layout parameters; the invalidate call asks
     * for a draw so the slider labels get painted.
     */
    public static boolean create(Context c, ViewGroup rootLayout, Field field, int index) {

        FormSlider slider = new FormSlider(c, field);

        UIFactory.Helpers.addToRootView(slider, rootLayout, index);
        if (rootLayout instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(c, field);
        }

        slider.invalidate();

        return true;
    }

    // Constructor


    public FormSlider(final Context c, final Field f) {

        super(c);

        field = f;
        // Links the field back to this row; the link is set again after the slider is added and
        // inside setTitle.
        field.view = this;
        setOrientation(VERTICAL);
        // The no-argument setLayoutParams reads field, so it must run after field is assigned.
        setLayoutParams();
        sliderView = new TDSlider(c, f);
        // The content description is set only during automated testing and is keyed by field name,
        // for example "_Slider_volume".
        if (ApiInstance.isAutomatedTesting) {
            sliderView.setContentDescription("_Slider_" + f.name);
        }
        field.view = this;
        this.addView(sliderView);
        // setTitle inserts the label at index 0, so the title sits above the slider even though it
        // is added later.
        setTitle();
        // LinearLayout skips onDraw by default; this is required for drawSeekbarLabels to run.
        setWillNotDraw(false);
        this.addOnLayoutChangeListener((View v, int left, int top,
                                        int right, int bottom,
                                        int oldLeft, int oldTop,
                                        int oldRight, int oldBottom) -> {
            // Compares against the last recorded measured size; width and height start at 0, so
            // the first layout with a non-zero size triggers a refresh.
            if (width != getMeasuredWidth() || height != getMeasuredHeight()) {
                onConfigurationChanged();
                width = getMeasuredWidth();
                height = getMeasuredHeight();
            }
        });
    }

    private void setTitle() {
        // When the title is null or empty, no label is created, labelView stays null, and
        // setTextSize does nothing.
        if (field.title != null && !field.title.isEmpty()) {
            labelView = new FormTextLabel(getContext(), field);
            labelView.setFocusable(false);
            if (field.params.contains("TDFieldOptionTextAlignCenter"))
                labelView.setGravity(Gravity.CENTER_HORIZONTAL);
            labelView.label.setTextColor(Color.BLACK);
            setTextSize();
            this.addView(labelView, 0);
            this.field.view = this;
        }
    }

    private void setTextSize() {
        if (labelView != null) {
            FormTextLabelTextView textLabel = labelView.label;
            if (textLabel != null) {
                TDFont font = TDFonts.boldFont();
                TDFont.setFont(textLabel, font);
            }
        }
    }

    public void animateSliderToProgress(int progress) {
        this.sliderView.animateToSteppedProgress(progress);
    }

    protected void setLayoutParams() {
        // The base horizontal margin is added to both left and right; footer fields get none.
        int origLeftPadding = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        if (field.isFooter()) {
            origLeftPadding = 0;
        }

        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        // Field padding is in dp and scaled by density; with density 2 and padding.left 8, the
        // left margin is 16 px plus the base margin. topMargin is added unscaled, and the bottom
        // gets an extra 5 dp.
        params.setMargins(Math.round(field.padding.left * ApiInstance.density) + origLeftPadding,
                Math.round(field.padding.top * ApiInstance.density) + field.topMargin,
                Math.round(field.padding.right * ApiInstance.density) + origLeftPadding,
                Math.round(field.padding.bottom * ApiInstance.density) + Math.round(5 * ApiInstance.density));

        this.setLayoutParams(params);
    }

    /*
     * FieldScoreHandler
     **********************************************************************************************/

    @Override
    public int getFieldScore() {
        return sliderView.getFieldScore();
    }

    @Override
    public void conditionalFieldAction() {
    }

    /*
     * FieldValueHandler
     **********************************************************************************************/

    // Updates the value for a Slider using one of its options' "value"

    @Override
    public void setFieldValue(Object value) {

        // Values that are not strings are ignored.
        if (value instanceof String) {
            String valueString = (String) value;
            setCheckOnForOptionValue(valueString);
        }
    }

    public void setCheckOnForOptionValue(String value) {

        // With fewer than two options the divisor below would be zero, so the progress is left
        // unchanged.
        if (field.options.size() < 2)
            return;

        for (int index = 0; index < field.options.size(); ++index) {

            FieldOption option = field.options.get(index);
            // Only the first option whose value matches is used; when nothing matches, the
            // progress stays unchanged.
            if (!option.value.equals(value)) {
                continue;
            }

            int optionIndex = field.options.indexOf(option);

            // The index fraction is scaled to the slider maximum: with 5 options, a match at index
            // 2 and max 100 gives round(2/4*100) = 50.
            int valueToSet = Math.round((optionIndex / (float) (field.options.size() - 1)) * sliderView.getMax());

            // Marks the slider as holding a value before the progress is set.
            sliderView.valueInitialized = true;
            sliderView.setProgress(valueToSet);
            break;
        }
    }

    @Override
    public Object getFieldValue() {

        // get the value of the slider
        return sliderView.getFieldValue();
    }

    // Slider Listener

    public void setOnSeekBarProgressChangeListener(OnSeekBarProgressChangeListener listener) {
        sliderView.setOnSeekBarProgressChangeListener(listener);
    }

    public int getBottomMargin() {

        // Reads the bottom margin written by setLayoutParams, which is the field's bottom padding
        // plus 5 dp.
        LayoutParams params = (LayoutParams) getLayoutParams();
        return params.bottomMargin;
    }

    public Field getField() {
        return field;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Labels are drawn at the slider's top offset within this layout, so they move down when a
        // title sits above the slider.
        if (sliderView != null)
            sliderView.drawSeekbarLabels(field, canvas, sliderView.getTop());
    }

    /**
     * @return true if the currently selected option is valid, false otherwise.
     */
    public boolean isValid() {
        return sliderView.isValid();
    }

    public void setErrorStatus() {
        // The invalidate call redraws the slider so the error status shows.
        sliderView.setErrorStatus();
        sliderView.invalidate();
    }

    /**
     * Called from the layout listener; it reapplies the label font and density-scaled margins,
     * then lets the slider refresh itself.
     */
    public void onConfigurationChanged() {
        setTextSize();
        setLayoutParams();
        if (sliderView != null)
            sliderView.onConfigurationChanged();
    }
}
