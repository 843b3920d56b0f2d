/*
 * Builds a vertical form-field widget with an optional dark-gray title line above a bold value
 * line. The value text is first rewritten according to the field's options: a full date-time,
 * Yes/No, a state name looked up in a JSON asset, or uppercase. The container then gets either
 * side margins or a colored divider line, plus a weighted width when a fractional-size option is
 * present. Fonts are applied at the end of construction and again on every configuration change.
 * getFieldValue reports the field's raw text, not the converted text that is displayed.
 */
package com.gardafen.members.sdk.views;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FormTextLabelContainer extends LinearLayout implements FieldValueHandler {
    public static String TYPE = "formTextLabel";
    /**
     * Layout params for the container itself, built in the constructor; they end up carrying the
     * margins, width and weight.
     */
    private LinearLayout.LayoutParams rlp;
    private Field field;
    private FormTextLabelTextView titleTextField, valueView;
    /**
     * Set only when the field's params include TDFieldOptionLocked.
     */
    private boolean isLocked;

    /**
     * Creates a form text label container with the given parameters and adds it to given root view.
     *
     * @param context                  The activity
     * @param root                     The root view to add this widget to
     * @param field                    The Field object containing all parameters to create this widget
     * @param constraintLayoutChildIndex The child index to add this widget to
     * @param delegate                 The controller to handle callback methods for interaction on this widget
     */
    public static boolean create(ActivityBase context, ViewGroup root, Field field, int constraintLayoutChildIndex, IFieldControllerActions delegate) {
        // The new container is added at the given child index. Only ConstraintLayout roots then
        // get the field's layout params applied, after the view is in place. The return value is
        // whether the helper added it.
        FormTextLabelContainer container = new FormTextLabelContainer(context, field, delegate);
        boolean added = UIFactory.Helpers.addFieldWithParams(context, root, constraintLayoutChildIndex, container, field);
        if (root instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field);
        }
        return added;
    }

    /**
     * Changes only the title line; it does nothing when the field had an empty title, because no
     * title view was created then.
     */
    public void setText(String text) {
        if (titleTextField == null) {
            return;
        }

        titleTextField.setText(text);
    }

    public FormTextLabelContainer(ActivityBase context, final Field field, final IFieldControllerActions delegate) {
        super(context);

        this.field = field;
        // Links the field back to this container so code that holds the field can reach its view.
        this.field.view = this;

        this.setOrientation(LinearLayout.VERTICAL);

        if (field.params.contains("TDFieldOptionRight")) {
            this.setGravity(Gravity.RIGHT);
        }

        // Converts dp to pixels, e.g. the 1.25dp title gap at density 2 gives Math.round(2.5f) = 3
        // px.
        final float scale = getResources().getDisplayMetrics().density;

        if (!field.title.isEmpty()) {
            titleTextField = new FormTextLabelTextView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = Math.round(1.25f * scale);
            titleTextField.setLayoutParams(lp);
            titleTextField.setText(field.title);
            this.addView(titleTextField);
            titleTextField.setTextColor(ColorUtils.colorForColorString(context, "darkGray"));
        }

        // The conversion options are exclusive and checked in order: full date, then bool, then
        // state.
        if (!field.text.isEmpty()) {
            String text = field.text;
            if (field.params.contains("TDFieldOptionConvertFullDate")) {
                text = Misc.fullDateTimeFormatWithTimeZonePlus(delegate.getTimeZone(), text);
            } else if (field.params.contains("TDFieldOptionConvertBool")) {
                // Only an exact "Y" maps to Yes; "y", "N", or any other value shows No.
                if (text.equals("Y")) {
                    text = ApiInstance.activityHelper.getLocalizedString("Yes");
                } else {
                    text = ApiInstance.activityHelper.getLocalizedString("No");
                }
            } else if (field.params.contains("TDFieldOptionConvertState")) {
                // The asset holds a JSON array of objects with value and text keys, and the first
                // entry whose value equals the text replaces it. Without a match, or if reading or
                // parsing fails, the text is left unchanged.
                try {
                    String str = Misc.loadFileFromAssets(context, "gardafen_sdk/state_strings.txt");
                    JSONArray ja = new JSONArray(str);
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo_inside = ja.getJSONObject(i);
                        String key = jo_inside.optString("value");
                        if (text.equals(key)) {
                            text = jo_inside.optString("text");
                            break;
                        }
                    }
                } catch (Exception e) {
                }
            }
            // Runs after conversion, so a converted word such as Yes is uppercased too.
            if (field.params.contains("TDFieldOptionCapitalizeCharacters")) {
                text = text.toUpperCase();
            }

            // Link fields use the three-argument constructor, which builds tappable link spans
            // that open through the delegate.
            if (field.params.contains("TDFieldOptionIsLink")) {
                valueView = new FormTextLabelTextView(context, field, delegate);
            } else {
                valueView = new FormTextLabelTextView(context);
            }

            // Must come before setText, because setText reapplies the appearance, which reads the
            // bold flag.
            valueView.setBold(true);
            valueView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            valueView.setText(text);
            // A configured text color wins; otherwise opaque black is used.
            if (!field.textColor.isEmpty()) {
                valueView.setTextColor(ColorUtils.colorForColorString(context, field.textColor));
            } else {
                valueView.setTextColor(0xFF000000);
            }

            this.addView(valueView);
        }

        int margin = 0;

        rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Without a divider, each side gets the general horizontal margin plus the padding in px.
        // For example, a 16px margin with 4dp left padding at density 2 gives 16 + 8 = 24px on the
        // left. The top is field.topMargin plus the top padding.
        if (!field.params.contains("TDFieldOptionHasBottomDivider")) {
            margin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
            rlp.setMargins(margin + Math.round(field.padding.left * scale), field.topMargin + Math.round(field.padding.top * scale), margin + Math.round(field.padding.right * scale), Math.round(field.padding.bottom * scale));
        } else {
            // The divider uses the field padding as margins, plus an extra 7.5dp on top and 3dp at
            // the bottom, and is one separator dimension high.
            final View divider = new View(context);

            LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator));

            vlp.setMargins(Math.round(field.padding.left * scale),
                    Math.round((field.padding.top + 7.5f) * scale) + field.topMargin,
                    Math.round((field.padding.right) * scale),
                    Math.round((field.padding.bottom + 3f) * scale));

            divider.setLayoutParams(vlp);
            if (!field.color.isEmpty()) {
                divider.setBackgroundColor(ColorUtils.colorForColorString(context, field.color));
            } else {
                divider.setBackgroundColor(getResources().getColor(R.color.secondaryGrayColor));
            }

            this.addView(divider);

            // Footer fields keep zero container margins; the rest get horizontal margins only.
            if (!field.isFooter()) {
                margin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
                rlp.setMargins(margin, 0, margin, 0);
            }
        }
        int fieldWidth = LayoutParams.MATCH_PARENT;
        float fieldWeight = 0f;

        // Copies the margins so the fractional-size options below can zero the left and right
        // sides while keeping the top and bottom.
        int left = rlp.leftMargin;
        int top = rlp.topMargin;
        int right = rlp.rightMargin;
        int bottom = rlp.bottomMargin;

        // If several size options are listed, the last one in params order wins.
        for (final String param : field.params) {
            // A width of 0 with weight 0.5 lets two half-size fields share one row of a horizontal
            // LinearLayout parent.
            if (param.equals("TDFieldOptionHalfSize")) {
                fieldWeight = 0.5f;
                fieldWidth = 0;
                left = 0;
                right = 0;
            } else if (param.equals("TDFieldOptionTwoThirdsSize")) {
                fieldWeight = 0.6666667f;
                fieldWidth = 0;
                left = 0;
                right = 0;
            } else if (param.equals("TDFieldOptionThirdSize")) {
                fieldWeight = 0.33333334f;
                fieldWidth = 0;
                left = 0;
                right = 0;
            }

            if (param.equals("TDFieldOptionLocked")) {
                isLocked = true;
            }
        }

        rlp.width = fieldWidth;
        rlp.weight = fieldWeight;
        rlp.setMargins(left, top, right, bottom);

        this.setLayoutParams(rlp);
        // Adds 8dp of bottom padding below the content.
        this.setPadding(0, 0, 0, Math.round(scale * 8));

        setTextSize();
    }

    /**
     * The title always gets the title font. The value's font is picked by the first matching
     * option; the header option also lifts the value 6dp with a negative top padding. Medium
     * header uses the header font without that shift, and bold without pharmacy gets the body
     * font, the same as the default.
     */
    private void setTextSize() {
        if (titleTextField != null) {
            TDFont.setFont(titleTextField, TDFonts.fieldTitleLabelFont());
        }
        if (valueView != null) {
            if (field.params.contains("TDFieldOptionFontHeader")) {
                TDFont font = TDFonts.fieldHeaderFont();
                TDFont.setFont(valueView, font);
                final float scale = getResources().getDisplayMetrics().density;
                valueView.setPadding(0, -Math.round(6 * scale), 0, 0);
            } else if (field.params.contains("TDFieldOptionBold") && !field.params.contains("TDFieldOptionFontPharmacy")) {
                TDFont.setFont(valueView, TDFonts.fieldBodyFont());
            } else if (field.params.contains("TDFieldOptionFontMediumHeader")) {
                TDFont.setFont(valueView, TDFonts.fieldHeaderFont());
            } else {
                TDFont.setFont(valueView, TDFonts.fieldBodyFont());
            }
        }
    }

    @Override
    public void setFieldValue(Object value) {}

    /**
     * Returns null for empty text; otherwise the raw field text with every "$" removed, e.g.
     * "$1,200" becomes "1,200".
     */
    @Override
    public String getFieldValue() {
        if (field.text.isEmpty()) {
            return null;
        } else {
            return field.text.replace("$", "");
        }
    }

    @Override
    public int getBottomMargin() { return 0; }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void conditionalFieldAction() {}

    /**
     * Reapplies the fonts so they follow configuration changes such as a new font scale.
     */
    @Override
    public void onConfigurationChanged() { setTextSize(); }
}
