/*
 * Builds a tappable form field from a Field: an optional tinted icon followed by an optional bold
 * label, laid out horizontally. create builds the view, adds it to the parent through UIFactory,
 * and applies extra layout params when the parent is a ConstraintLayout. The constructor reads the
 * field's params to set width, weight, gravity and margins. A click is passed to the field's
 * clickActionListener when one is set. The FieldValueHandler methods carry no value: getFieldValue
 * returns null and setFieldValue does nothing.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.ActionableLabelAccessibilityDelegate;

/**
 * Custom button.
 */
public final class CustomButton extends LinearLayout implements FieldValueHandler {
    public static String TYPE = "button";
    private Field field;
    private FormTextLabelTextView labelView;

    /**
     * Create custom button field and add it as a subview. (Photo + Label)
     *
     * @param activity MainActivity.
     * @param viewGroup Holder for view (ScrollView, LinearLayout etc.)
     * @param field Custom Button field.
     * @param index Index in Array list of processed fields.
     *
     * @return Boolean (Success/Failure)
     */
    public static boolean create(MainActivity activity, ViewGroup viewGroup, Field field, int index) {

        // Building the view also stores it in field.view, because the constructor sets that before
        // any early return.
        CustomButton cb = new CustomButton(activity, field);
        boolean addedToViewGroup = UIFactory.Helpers.addFieldWithParams(activity, viewGroup, index, cb, field);

        // Only a ConstraintLayout parent gets this extra step; other parents rely on the params
        // set in the constructor.
        if(viewGroup instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(activity, field);
        }

        return addedToViewGroup;
    }

    /**
     * Constructor.
     *
     * @param mainActivity MainActivity.
     * @param field Custom Button field.
     */
    public CustomButton(final Activity mainActivity, final Field field) {
        super(mainActivity);

        this.field = field;
        field.view = this;

        int width = LayoutParams.WRAP_CONTENT;
        float weight = 0.0f;

        Resources resources = getResources();
        int leftMargin = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        int rightMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

        // Footer buttons start at the parent's left edge, with no general left margin.
        if (field.isFooter()) {
            leftMargin = 0;
        }

        if (field.name != null && field.name.equals("calendarButton")) {
            // Below API 17 the calendar button returns here, before any layout, children or click
            // listener are set, so it stays an empty view.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Skip setting up the button
                return;
            }
        }

        // When several size params are present, the last one in the list wins. Width 0 with a
        // weight lets a horizontal LinearLayout share the space, so two half-size buttons get 0.5
        // each. The general margins are set to zero so the shares fill the row.
        for (String param : field.params) {

            if (param.equals("TDFieldOptionHalfSize")) {
                width = 0;
                weight = 0.5f;
                leftMargin = 0;
                rightMargin = 0;
            } else if (param.equals("TDFieldOptionTwoThirdsSize")) {
                width = 0;
                weight = 0.6666667f;
                leftMargin = 0;
                rightMargin = 0;
            } else if (param.equals("TDFieldOptionThirdSize")) {
                width = 0;
                weight = 0.33333334f;
                leftMargin = 0;
                rightMargin = 0;
            }
        }

        float scaleDensity = getResources().getDisplayMetrics().density;

        //-- Layout
        LayoutParams layoutParams = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
        layoutParams.weight = weight;

        //-- Gravity
        if(field.params.contains("TDFieldOptionCenter")) {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        } else if (field.params.contains("TDFieldOptionRight")) {
            layoutParams.gravity = Gravity.RIGHT;
        } else if (field.params.contains("TDFieldOptionLeft")) {
            layoutParams.gravity = Gravity.LEFT;
        }

        // Field padding is in dp and is converted here. For example, with density 2, a general
        // margin of 32 px and padding.left of 4, the left margin is 32 + 8 = 40. The bottom margin
        // gets no general margin, and topMargin is added without scaling.
        layoutParams.setMargins(leftMargin + Math.round(field.padding.left * scaleDensity),
                field.topMargin + Math.round(field.padding.top * scaleDensity),
                rightMargin + Math.round(field.padding.right * scaleDensity),
                Math.round(field.padding.bottom * scaleDensity));

        setLayoutParams(layoutParams);

        if (!field.image.isEmpty()) {
            ImageView v = new ImageView(mainActivity);
            v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // Turns the field's image name into a drawable resource name; for example,
            // "Arrow-Right" becomes "arrow_right". getIdentifier returns 0 when there is no such
            // drawable, and the icon is then left empty.
            String imageName = field.image.toLowerCase().replace("-", "_");
            int resourceId = mainActivity.getResources().getIdentifier(imageName, "drawable",
                    mainActivity.getPackageName());

            if (resourceId != 0) {
                v.setImageResource(resourceId);
            }

            // The icon is tinted with the field's color when one is given, and black otherwise.
            if (!field.color.isEmpty()) {
                v.setColorFilter(ColorUtils.colorForColorString(mainActivity, field.color));
            } else {
                v.setColorFilter(Color.BLACK);
            }
            // Hidden from accessibility; the row's content description carries its meaning.
            v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(v);
        }

        if (!field.title.isEmpty()) {
            labelView = new FormTextLabelTextView(mainActivity, field);
            labelView.setText(field.title);
            labelView.setDefaultKerning();
            addView(labelView);

            //-- Layout params
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Puts 10dp between the icon and the label.
            labelParams.leftMargin = Math.round(10 * scaleDensity);
            labelParams.gravity = Gravity.CENTER_VERTICAL;

            labelView.setLayoutParams(labelParams);
        }

        setTextSize();
        this.setOnClickListener(clickListener);

        this.setFocusable(true);
        // The children cannot take focus, so the row is focused and read as a single control.
        this.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        if (!field.title.isEmpty()) {
            this.setContentDescription(field.title);
        }
        this.setBackgroundResource(R.drawable.gardafen_bg_general_focusable);

        //-- Delegate
        ViewCompat.setAccessibilityDelegate(this, new ActionableLabelAccessibilityDelegate(this, field, labelView));
    }

    /**
     * Set text size.
     */
    private void setTextSize() {
        // There is no label to style when the title is empty.
        if(labelView != null)
            TDFont.setFont(labelView, TDFonts.fieldBodyFont().inBold());
    }

    /**
     * Click listener for the button.
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // When the field has no clickActionListener, a click does nothing.
            if (field.clickActionListener != null) {
                field.clickActionListener.onFieldClicked(field);
            }
        }
    };

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object object) {}

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public int getBottomMargin() {
        // Always 0, so this view adds no extra bottom margin of its own.
        return 0;
    }

    @Override
    public void onConfigurationChanged() {
        setTextSize();
    }

    @Override
    public void conditionalFieldAction() {}
}
