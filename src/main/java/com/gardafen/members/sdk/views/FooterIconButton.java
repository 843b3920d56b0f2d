/*
 * Shows a tappable footer control, made of an optional icon and an optional bold label, for one
 * Field. The icon is chosen by field name for two fixed buttons and otherwise looked up as a
 * drawable named after field.image. Touches are handled by hand only when the field has a
 * clickActionListener. Icon alpha and label color then show the pressed state, and releasing the
 * touch fires the click. Clicks, focus and the accessibility delegate all belong to the container,
 * not to its children.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.ActionableLabelAccessibilityDelegate;

public final class FooterIconButton extends LinearLayout implements FieldValueHandler {

    public static String TYPE = "footerIconButton";

    private Context context;
    private Field field;
    private FormTextLabelTextView labelView;
    private ImageView icon;
    private int labelColor = Color.BLACK;

    public static boolean create(Context context, ViewGroup rootView, Field field, int rootViewIndex) {
        FooterIconButton view = new FooterIconButton(context, field);
        // The result of addFieldWithParams is returned to the caller unchanged.
        boolean success = UIFactory.Helpers.addFieldWithParams(context, rootView, rootViewIndex, view, field);

        if (rootView instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field);
        }

        return success;
    }

    public FooterIconButton(Context context, final Field field) {
        super(context);

        this.context = context;
        this.field = field;
        this.field.view = this;

        // Set layout properties
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Center wins over right, and right over left; with none of these options set the gravity
        // is left unset.
        if (field.params.contains("TDFieldOptionCenter")) {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        } else if (field.params.contains("TDFieldOptionRight")) {
            layoutParams.gravity = Gravity.RIGHT;
        } else if (field.params.contains("TDFieldOptionLeft")) {
            layoutParams.gravity = Gravity.LEFT;
        }
        this.setLayoutParams(layoutParams);
        this.setGravity(Gravity.CENTER_VERTICAL);

        // Hard coded icons for specific button fields
        if (field.name.equals("activateButton")) {
            addIconWithResource(R.drawable.icn_activate);
        } else if (field.name.equals("loginButton")) {
            addIconWithResource(R.drawable.icn_lock);
        } else {
            // Dynamic icon
            int iconId = context.getResources().getIdentifier(
                    field.image.toLowerCase().replace("-", "_"), "drawable", context.getPackageName());
            if (iconId != 0) {
                addIconWithResource(iconId);
            }
        }

        // Label color
        if (field.textColor.isEmpty() == false) {
            // labelColor is also the resting color that setPressedState goes back to, so it must
            // be set before the label is built.
            labelColor = ColorUtils.colorForColorString(context, field.textColor);
        }

        // Label
        if (field.title.isEmpty() != true) {
            labelView = new FormTextLabelTextView(context, field);
            labelView.setText(field.title);

            if (ApiInstance.isAutomatedTesting) {
                // The prefix and title give automated tests a fixed description to find this
                // button by.
                labelView.setContentDescription("_FooterIconButton|" + field.title);
            }

            setTextSize();

            labelView.setPadding(getResources().getDimensionPixelSize(R.dimen.gardafen_footer_icon_button_label_left_padding),
                    getResources().getDimensionPixelSize(R.dimen.gardafen_footer_icon_button_label_top_padding), 0, 0);

            labelView.setDefaultKerning();
            // Drops any click listener on the label, leaving click handling to the button's own
            // listener.
            labelView.setOnClickListener(null);

            this.addView(labelView);

            // Set layout properties
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelView.setLayoutParams(layoutParams);

            // Set color for text label
            labelView.setTextColor(labelColor);
        }

        this.setFocusable(true);

        // Keep focus on the button itself rather than its children
        this.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        if (labelView != null) {
            // The button copies the label's description; without a title it gets none from this
            // step.
            this.setContentDescription(labelView.getContentDescription());
        }

        // Set click listener
        this.setOnClickListener(clickListener);

        // Focusable background
        this.setBackgroundResource(R.drawable.gardafen_bg_general_focusable);

        // Accessibility and accessibility actions
        ActionableLabelAccessibilityDelegate delegate = new ActionableLabelAccessibilityDelegate(this, field, labelView);
        ViewCompat.setAccessibilityDelegate(this, delegate);
    }

    private void addIconWithResource(int iconId) {
        // Icon
        this.icon = new ImageView(context);

        // Set layout properties
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.icon.setLayoutParams(layoutParams);

        this.icon.setImageResource(iconId);
        // The icon only decorates the label, so accessibility services skip it.
        this.icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        if (!field.color.isEmpty()) {
            // field.color tints only the icon; the label uses field.textColor.
            this.icon.setColorFilter(ColorUtils.colorForColorString(context, field.color));
        }

        this.addView(this.icon);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an action listener the standard touch handling applies and none of the pressed
        // styling below is used.
        if (field.clickActionListener == null) {
            return super.onTouchEvent(event);
        }

        // DOWN and MOVE show the pressed state; any other action, such as UP or CANCEL, clears it.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            setPressedState(true);
        } else {
            setPressedState(false);
        }

        // Perform the click when the touch is released
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // callOnClick runs clickListener, which forwards the click to
            // field.clickActionListener.
            this.callOnClick();
        }

        // Returning true keeps this view receiving the rest of the gesture, so MOVE and UP arrive
        // here.
        return true;
    }

    private void setPressedState(boolean isPressed) {
        if (isPressed) {
            if (this.icon != null) {
                this.icon.setAlpha(0.55f);
            }

            if (labelView != null) {
                // The pressed label color is derived from labelColor and is not a fixed color.
                labelView.setTextColor(ColorUtils.getHighlightColor(labelColor));
            }
        } else {
            if (this.icon != null) {
                this.icon.setAlpha(1.0f);
            }

            if (labelView != null) {
                labelView.setTextColor(labelColor);
            }
        }
    }

    @Override
    public com.gardafen.members.sdk.data.Field getField() {
        return field;
    }

    @Override
    public void conditionalFieldAction() {
        // Not yet implemented
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public void onConfigurationChanged() {
        // The font is set again on configuration changes, so the label follows a new system font
        // scale.
        setTextSize();
    }

    @Override
    public Object getFieldValue() {
        // Not yet implemented
        return null;
    }

    @Override
    public void setFieldValue(Object value) {
        // Not yet implemented
    }

    private void setTextSize() {
        TDFont fieldFont = TDFonts.fieldBodyFont();
        fieldFont = fieldFont.inBold();
        // The bold body font is applied with a 1.2f argument when TDFont.limitFontScale reports
        // true for this field, and without it otherwise.
        if (TDFont.limitFontScale(field)) {
            TDFont.setFont(labelView, fieldFont, 1.2f);
        } else {
            TDFont.setFont(labelView, fieldFont);
        }
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor passes it to setOnClickListener.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The listener is read at click time, so one set on the field after construction still
            // takes effect.
            if (field.clickActionListener != null) {
                field.clickActionListener.onFieldClicked(field);
            }
        }
    };
}
