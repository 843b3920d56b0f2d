/*
 * Draws a stepped slider for a form field, turning its options into evenly spaced stops on a
 * SeekBar. The stock progress drawable is hidden, and onDraw paints the track, a circle for each
 * stop and the thumb. Touch releases, setValue and accessibility scroll actions all go through
 * animateToSteppedProgress, which rounds to the nearest stop and animates there. The shared
 * valueInitialized flag decides whether any selection exists, and it gates drawing, scoring and
 * announcements. errorStatus turns the track yellow until the next touch, and score and value are
 * read back by mapping progress to an option index.
 */
package com.gardafen.members.sdk.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldScoreHandler;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.List;

public final class TDSlider extends SeekBar implements SeekBar.OnSeekBarChangeListener, FieldScoreHandler, FieldValueHandler {
    /**
     * Receives every progress change forwarded from onProgressChanged, including each frame of a
     * snapping animation, and may be null.
     */
    private OnSeekBarProgressChangeListener onSeekBarProgressChangeListener;
    Context context;
    Field field;
    /**
     * True once a selection exists. While it is false, no thumb or filled stops are drawn,
     * getFieldScore returns 0 and getFieldValue returns null.
     */
    boolean valueInitialized;
    private int padding;
    private int thumbOffset;
    private int seekBarTopMargin;
    /**
     * Reused by setLayoutParams each time sizes are recomputed.
     */
    private LinearLayout.LayoutParams layoutParams;
    Paint paintFilledInGray = new Paint();
    Paint paintFilledInYellow = new Paint();
    Paint paintFilledInWhite = new Paint();
    Paint thumbCenterCircle = new Paint();
    Paint thumbOutline = new Paint();
    Paint seekbarPaint = new Paint();
    Paint paintLabels = new Paint();
    /**
     * Progress distance between neighbouring stops; the constructor replaces this 33 default.
     */
    int stepSize = 33;
    /**
     * Milliseconds of animation per half step of distance, used by animateToProgress.
     */
    int baseAnimationDuration = 400;
    /**
     * Set by setErrorStatus to paint the track and stops yellow, and cleared when the user next
     * starts a touch.
     */
    boolean errorStatus = false;

    public TDSlider(Context context, Field field) {
        super(context);
        this.context = context;
        this.field = field;
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams();
        setPadding();

        setThumbOffset();

        // Fields flagged TDFieldOptionDefaultEmpty start with no selection; any other field counts
        // as already set at progress 0.
        if (!field.params.contains("TDFieldOptionDefaultEmpty")) {
            valueInitialized = true;
        } else {
            valueInitialized = false;
        }

        // Spreads the options over 0..getMax() using integer division. With a max of 100 and four
        // options the step is 100 / 3 = 33, giving stops 0, 33, 66 and 99. A single option divides
        // by 1, so the step equals the max.
        stepSize = Math.round(this.getMax() / (field.options.size() == 1 ? 1 : field.options.size() - 1));
        // Key presses move by one stop rather than by one unit.
        setKeyProgressIncrement(stepSize);
        this.setOnSeekBarChangeListener(this);
        // Hides the built-in progress track, since onDraw paints its own.
        this.getProgressDrawable().setAlpha(0);
        setupPaintVariables();

        setBackgroundResource(R.drawable.gardafen_bg_general_focusable);
    }

    private void setThumbOffset(){
        // 16 dp in pixels. onDraw adds this to every x position, so the stops and the thumb start
        // inside the padding.
        thumbOffset = Math.round(ApiInstance.density * 16);
        this.setThumbOffset(thumbOffset);
    }

    private void setPadding(){
        // Horizontal padding of 16 dp. onDraw and doLabelsFit subtract twice this from the width
        // to get the usable track length.
        int sliderPadding = Math.round(ApiInstance.density * 16);
        padding = sliderPadding;
        this.setPadding(sliderPadding, 0, sliderPadding, 0);
    }

    /**
     * Moves to the stop nearest the given progress with the same animation as a user release,
     * which also marks the value as set.
     */
    public void setValue(int progress) {
        animateToSteppedProgress(progress);
    }
/*
    Listeners
 */
    public void setOnSeekBarProgressChangeListener(OnSeekBarProgressChangeListener listener) {
        onSeekBarProgressChangeListener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Forwards only the progress and drops the fromUser flag, so listeners see animation
        // frames and touches alike.
        if (onSeekBarProgressChangeListener != null) {
            onSeekBarProgressChangeListener.onProgressChanged(seekBar, progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The first touch creates a selection on a default-empty slider and clears any error
        // highlight.
        if (!valueInitialized) {
            valueInitialized = true;
        }
        errorStatus = false;
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // Snaps a released drag to the nearest stop; for example, progress 45 with a step of 33
        // comes to rest at 33.
        animateToSteppedProgress(getProgress());
    }

    /*
    Rounds a progress value to the nearest step.
     */
    private int returnClosestSteppedValue(int progressValueIn) {
        // Divides as float so the nearest stop wins. With a step of 33, 16 maps to 0, 17 maps to
        // 33 and 83 maps to 99.
        return (Math.round((float) progressValueIn / stepSize)) * stepSize;
    }

    public void animateToProgress(int progressValueIn) {
        // Any animated move counts as a selection, even on a default-empty slider.
        this.valueInitialized = true;
        final int startValue = getProgress();
        int endValue;
        int progressDifference;
        // With four options the last stop is 3 × 33 = 99, so it is pushed to 100 to reach the full
        // end of the track.
        if (progressValueIn == 99) {
            endValue = 100;
        } else {
            endValue = progressValueIn;
        }
        // Absolute distance in progress units, used only to size the duration.
        progressDifference = startValue - endValue;
        if (progressDifference < 0) {
            progressDifference = progressDifference * -1;  // make positive
        }

        // duration scales with distance: each half step takes baseAnimationDuration
        long transitionDuration = (long) ((double)progressDifference / (stepSize/2) * baseAnimationDuration);

        ValueAnimator animator = ValueAnimator.ofInt(startValue, endValue);
        // Integer math halves the step, so going from 0 to 33 with a step of 33 takes 33 / 16 ×
        // 400 ≈ 825 ms.
        animator.setDuration(transitionDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int progress = (Integer)animation.getAnimatedValue();
                // setProgress redraws the view and calls onProgressChanged for each frame.
                setProgress(progress);
            }
        });
        animator.start();
    }

    /*
    Used when user interacts and releases touch
     */
    public void animateToSteppedProgress(int progressValueIn) {
        // Rounds first and then animates, so the slider comes to rest on a stop.
        int steppedValue = returnClosestSteppedValue(progressValueIn);
        animateToProgress(steppedValue);
    }

/*
    DRAWING!
 */
    public void drawSeekbarLabels(Field field, Canvas canvas, int center) {
        // Usable track width is the view width minus the 16 dp padding on both sides.
        float seekbar_width = (this.getWidth() - padding * 2);

        for (int i = 0; i < field.options.size(); i++) {
            FieldOption option = field.options.get(i);
            // Each label is centred over its stop. Its x is the stop's fraction of the track
            // width, shifted by the thumb offset and the 15 dp side margin; paintLabels supplies
            // the centre alignment.
            float textPointX = thumbOffset + (float)((double)returnClosestSteppedValue(i * stepSize) / this.getMax() * seekbar_width) + leftRightMargin();
            float textPointY = center;
            canvas.drawText(option.text, textPointX, textPointY, paintLabels);

            // One-time preselection: an option marked selected on a still-unset slider moves the
            // slider to that option. Clearing the flag keeps a later draw from repeating the jump.
            if (option.selected == true && valueInitialized == false) {
                valueInitialized = true;
                animateToSteppedProgress(i * stepSize);
                option.selected = false;
            }
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float seekbar_width = (this.getWidth() - padding * 2);
        int h = this.getHeight();

        float thumbX;

        // The thumb's x is its progress fraction of the max times the track width, truncated to
        // whole pixels, plus the thumb offset.
        thumbX = thumbOffset + (int) ((double) this.getProgress() / this.getMax() * seekbar_width);

        // Sizes come from the view height, which setLayoutParams fixes at 32 dp: outer thumb ring
        // h/3, stop ring h/5, inner dot h/6.
        float cy = h/2.f;
        float rOuter = h/3.f;
        float rInner = h/6.f;
        float rMiddle = h/5.f;


        // Length of the filled part of the track, treating progress as a percentage of the usable
        // width.
        float grayEnd = (float)getProgress()/100.f*seekbar_width;
        if (!errorStatus) {
            // The filled part is a 6 dp band in the field colour from the left edge to grayEnd,
            // followed by a 3 dp gray band for the rest.
            canvas.drawRect(getLeft(), cy - 3 * ApiInstance.density, getLeft() + grayEnd, cy + 3 * ApiInstance.density, seekbarPaint);
            canvas.drawRect(getLeft() + grayEnd, cy - 1.5f * ApiInstance.density, getRight() - getThumbOffset()*2, cy + 1.5f * ApiInstance.density, paintFilledInGray);
        } else {
            // In error, the whole track becomes one 6 dp yellow band.
            canvas.drawRect(getLeft(), cy - 3 * ApiInstance.density, getRight() - getThumbOffset()*2, cy + 3 * ApiInstance.density, paintFilledInYellow);
        }

        float circleX;
        for (int i = 0; i < field.options.size(); i++) {
            // Stop centres use the same formula as the thumb, so at progress i × step the thumb
            // sits over stop i.
            circleX = thumbOffset + (int)((double)(i * stepSize)/getMax() * seekbar_width);
            // step at the current progress: outlined ring with a filled center
            if (this.getProgress() == i * stepSize && valueInitialized) {
                canvas.drawCircle(circleX, cy, rMiddle, thumbOutline);
                canvas.drawCircle(circleX, cy, rInner, thumbCenterCircle);
            // step already passed: filled circle
            } else if (this.getProgress() >= i * stepSize && valueInitialized) {
                canvas.drawCircle(circleX, cy, rMiddle, thumbCenterCircle);
            // step not reached: small gray circle
            } else {
                canvas.drawCircle(circleX, cy, rInner, paintFilledInGray);
            }
            // Drawn after the state-specific circles, so the yellow covers them.
            if (errorStatus) {
                // highlight the circle in yellow
                canvas.drawCircle(circleX, cy, rMiddle, paintFilledInYellow);
            }
        }

        // draw the thumb on top of the step circles
        if (valueInitialized) {
            // The stroke is drawn first, then a white fill at the same radius covers its inner
            // half, which leaves a coloured border; the centre dot goes on top.
            canvas.drawCircle(thumbX, cy, rOuter, thumbOutline);
            canvas.drawCircle(thumbX, cy, rOuter, paintFilledInWhite);
            canvas.drawCircle(thumbX, cy, rInner, thumbCenterCircle);
        }
    }

    private void setupPaintVariables() {
        String colorString;
        // A missing or empty colour falls back to lightBlue. The resolved colour drives the thumb,
        // the filled track and the labels.
        if (field.color == null || field.color.isEmpty()) {
            colorString = "lightBlue";
        } else {
            colorString = field.color;
        }
        int color = ColorUtils.colorForColorString(this.context, colorString);

        thumbOutline.setStyle(Paint.Style.STROKE);
        // 2 dp stroke, which is recomputed on a configuration change.
        setThumbOutlineThickness();
        thumbOutline.setColor(color);
        thumbOutline.setAntiAlias(true);

        thumbCenterCircle.setStyle(Paint.Style.FILL_AND_STROKE);
        thumbCenterCircle.setColor(color);
        thumbCenterCircle.setAntiAlias(true);

        paintFilledInGray.setStyle(Paint.Style.FILL_AND_STROKE);
        paintFilledInGray.setColor(ColorUtils.colorForColorString(this.context, "gray"));
        paintFilledInGray.setAntiAlias(true);

        paintFilledInYellow.setStyle(Paint.Style.FILL_AND_STROKE);
        paintFilledInYellow.setColor((ColorUtils.errorYellowColor(this.context)));
        paintFilledInYellow.setAntiAlias(true);

        paintFilledInWhite.setStyle(Paint.Style.FILL_AND_STROKE);
        paintFilledInWhite.setColor(ColorUtils.colorForColorString(this.context, "white"));
        paintFilledInWhite.setAntiAlias(true);

        seekbarPaint.setColor(color);
        seekbarPaint.setAntiAlias(true);

        paintLabels.setColor(color);
        paintLabels.setTextAlign(Paint.Align.CENTER);
        paintLabels.setAntiAlias(true);
        // Applies the label font and, once the view is attached, shrinks it to fit.
        setTextSize();
    }

/*
    FieldScoreHandler
 */
    private FieldOption getCurrentFieldOption() {
        // account for the fact that when final step (100), it is (options.size() - 1)
        List<FieldOption> options = field.options;
        // Maps progress to an option index with integer division, which truncates toward zero.
        // With four options and a max of 100: progress 0 gives 4 × -1 / 100 = 0, 33 gives 4 × 32 /
        // 100 = 1, 66 gives 2, and 100 gives 4 × 99 / 100 = 3.
        return options.get(options.size() * (getProgress() - 1) / getMax());
    }

    @Override
    public int getFieldScore() {
        // An unset slider scores 0; when there are no options, the raw progress is the score.
        if(!valueInitialized) {
            return 0;
        } else {
            if (this.field.options.size() > 0) {
                return getCurrentFieldOption().score;
            } else {
                return this.getProgress();
            }
        }
    }

    @Override
    public Object getFieldValue() {
        // Returns null until a selection exists; when there are no options, the raw progress is
        // boxed as the value.
        if(!valueInitialized) {
            return null;
        } else {
            if(this.field.options.size() > 0) {
                return getCurrentFieldOption().value;
            } else {
                return this.getProgress();
            }
        }
    }

    @Override
    public Field getField() {
        return this.field;
    }

    /**
     * The slider has no conditional behaviour and ignores values set from outside. Its position
     * changes only through setValue, touch or accessibility actions.
     */
    @Override
    public void conditionalFieldAction() {
        return;
    }

    @Override
    public void setFieldValue(Object object) {
        return;
    }

    private boolean isValueInitialized() {
        return this.valueInitialized;
    }

    public boolean isValid() {
        // Valid only when a selection exists and no error is flagged; the error flag stays until
        // the next touch.
        return isValueInitialized() && !errorStatus;
    }

    public void setErrorStatus() {
        errorStatus = true;
    }

    @Override
    public void onConfigurationChanged() {
        // Reapplies every density-dependent size so a change in screen metrics takes effect; the
        // paint colours are kept.
        setLayoutParams();
        setPadding();
        setThumbOffset();
        setThumbOutlineThickness();
        setTextSize();
    }

    private void setThumbOutlineThickness() {
        thumbOutline.setStrokeWidth(2 * ApiInstance.density);
    }

    private void setTextSize() {
        TDFont.setFont(paintLabels, TDFonts.sliderOptionFont());
        // Fitting is skipped until the view has a parent; the font is still applied before that.
        if (this.getParent() == null) {
            return;
        }
        // Shrinks in steps of one unit, starting from the slider option font's size.
        float fontSize = TDFonts.sliderOptionFont().getSize();
        while (!doLabelsFit() && fontSize > 15) { // shrink until the labels fit, but no less than 15
            fontSize = fontSize - 1;
            paintLabels.setTextSize(fontSize);
        }
        // Invalidates the parent so the labels are redrawn at the new size.
        if (this.getParent() != null) {
            ((View)this.getParent()).invalidate();
        }
    }

    private boolean doLabelsFit() {
        float seekbar_width = (this.getWidth() - padding * 2);
        // For each option, [0] holds the label's centre x, computed as in drawSeekbarLabels, and
        // [1] holds half of its measured width.
        float[][] optionLocations = new float[field.options.size()][2];

        for (int i = 0; i < field.options.size(); i++) {
            FieldOption option = field.options.get(i);
            float textPointX = thumbOffset + (float)((double)returnClosestSteppedValue(i * stepSize) / this.getMax() * seekbar_width) + leftRightMargin();
            optionLocations[i][0] = textPointX;
            int padding = 0;
            optionLocations[i][1] = padding + (paintLabels.measureText(option.text) / 2);
        }

        for (int i = 0; i < field.options.size() + 1; i++) { // + 1 for the edge considerations
            // i == 0 checks that the first label's left edge has 5 px of room. i == size checks
            // the last label's right edge against the width plus both side margins. Every other i
            // needs a 10 px gap between neighbouring labels.
            float rightMargin = 5;
            if (i == 0) {
                if (optionLocations[i][0] - optionLocations[i][1] - rightMargin < 0) {
                    return false;
                }
            } else if (i == field.options.size()) {
                if (this.getWidth() + leftRightMargin() * 2 - (optionLocations[field.options.size() - 1][0] + optionLocations[field.options.size() - 1][1]) - rightMargin < 0) {
                    return false;
                }
            } else if(optionLocations[i][0] - optionLocations[i][1] - (optionLocations[i - 1][0] + optionLocations[i - 1][1]) - 10 < 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    public int leftRightMargin() {
        // 15 dp side margin, shared by the layout, label placement and the fit check.
        return Math.round(ApiInstance.density * 15);
    }

    private void setLayoutParams() {
        // Height is 32 dp, which also fixes the radii in onDraw. The top margin of 20 uses scaled
        // density, so it follows the font scale.
        layoutParams.height = Math.round(ApiInstance.density * 32);
        seekBarTopMargin = Math.round(ApiInstance.scaledDensity * 20);
        layoutParams.setMargins(leftRightMargin(), seekBarTopMargin, leftRightMargin(), 0);
        this.setLayoutParams(layoutParams);
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle args) {
        boolean return_value = super.performAccessibilityAction(action, args);
        // Runs the default handling first, then moves one stop. On an unset slider, scrolling
        // forward selects the first stop rather than the second. Scrolling back from 0 targets
        // -stepSize, which setProgress holds at 0.
        switch (action) {
            case 4096: /* ACTION_SCROLL_FORWARD */
                if(!isValueInitialized()) {
                    animateToSteppedProgress(0);
                } else {
                    animateToSteppedProgress(getProgress() + stepSize);
                }
                break;
            case 8192: /* ACTION_SCROLL_BACKWARD */
                animateToSteppedProgress(getProgress() - stepSize);
                break;
        }
        return return_value;
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        // Selection and accessibility-focus events are replaced by a spoken summary; every other
        // event type goes to the default handling.
        if (eventType == 4 /* TYPE_VIEW_SELECTED */ || eventType == 32768 /* TYPE_VIEW_ACCESSIBILITY_FOCUSED */) {
            if (isValueInitialized()) {
                String instruction = ApiInstance.activityHelper.getLocalizedString("Use volume keys to change selection.");
                // The position reads progress / step + 1 out of 100 / step + 1; with a step of 33
                // and progress 66, this is option 3 of 4.
                String location = ApiInstance.activityHelper.getLocalizedString("Option %s of %s.", (getProgress()/stepSize) + 1, (Math.round(100/ stepSize) + 1)) + " ";
                // Underscores in the option value are read out as spaces.
                String value = ApiInstance.activityHelper.getLocalizedString("Value") + ": " + getFieldValue().toString().replaceAll("_", " ") + ". ";
                announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Seekbar.") + " " + value + location + instruction);
            } else {
                String instruction = ApiInstance.activityHelper.getLocalizedString("Press volume up to make a selection.");
                announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Seekbar.") + " " + ApiInstance.activityHelper.getLocalizedString("No selection.") + " " + instruction);
            }
        } else {
            super.sendAccessibilityEvent(eventType);
        }
    }
}
