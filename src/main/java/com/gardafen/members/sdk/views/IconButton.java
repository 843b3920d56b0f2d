/*
 * Builds a tappable form row with an optional icon on the left, the field title in the middle and
 * either a caret or a hidden progress spinner on the right, all arranged inside a RelativeLayout.
 * The constructor reads sizing, colour and font overrides from the field's "field_data" JSON
 * before any child view is built. It then creates the children in a fixed order, because the
 * label's layout rules refer to the ids of the icon and the caret. onConfigurationChanged
 * reapplies the font and every margin. The activity indicator methods swap the caret for the
 * spinner and back, and a tap is passed to the field's click listener when one is set.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

import org.json.JSONObject;

/**
 * The IconButton class represents a customizable button with an icon, label, and caret.
 * It extends RelativeLayout and implements the FieldValueHandler and IndicatorViewActions interfaces.
 */
public class IconButton extends RelativeLayout implements FieldValueHandler, IndicatorViewActions {

    /**
     * Shared mutable key with the same value for every instance.
     */
    public static String TYPE = "iconButton";

    private Field field;
    private LinearLayout.LayoutParams layoutParams;

    private ImageView icon;
    private RelativeLayout.LayoutParams iconLayoutParams;
    private Integer iconColor;
    private int iconResourceId;

    private TextView label;
    private RelativeLayout.LayoutParams labelLayoutParams;

    public ImageView caret;
    private RelativeLayout.LayoutParams caretLayoutParams;
    /**
     * Default row height in dp, applied as the icon's minimum height.
     */
    private final int DEFAULT_HEIGHT = 80;
    private int height = DEFAULT_HEIGHT;
    /**
     * Default horizontal padding in dp; getHorizontalPadding turns it into pixels.
     */
    private final int DEFAULT_H_PADDING = 10;
    private int hPadding = DEFAULT_H_PADDING;
    /**
     * -1 means no size override, so setTextSize keeps the bold font's own size.
     */
    private float fontSize = -1;
    /**
     * White doubles as "not set": setCaret tints with the brand colour whenever this is still
     * white, even when "caretColor" asked for white.
     */
    private int caretColor = Color.WHITE;
    private String fontWeight = null;

    private Context context;

    private TDProgressSpinner spinner;
    private RelativeLayout.LayoutParams spinnerLayoutParams;

    /**
     * Builds the button, inserts it into rootView at position and applies the field's layout
     * params; it always returns true.
     */
    public static boolean create(Context ctx, ViewGroup rootView, Field f, int position) {
        IconButton button = new IconButton(ctx, f);

        UIFactory.Helpers.addToRootView(button, rootView, position);
        UIFactory.Helpers.applyFieldLayoutParams(ctx, f);
        return true;
    }

    /**
     * Constructs a new IconButton instance with the given context and form field.
     *
     * @param context the context in which the IconButton is created
     * @param f       the form field associated with the IconButton
     */
    public IconButton(Context context, Field f) {
        super(context);

        this.context = context;
        this.field = f;
        f.view = this;
        layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // setValues must run first because the builders read height, hPadding and the colours; the
        // caret must exist before setLabel so the label can be placed LEFT_OF it.
        setValues();
        setIcon();
        setProgressSpinner();
        setCaret();
        setLabel();
        setColor();
        applyLayoutParams();
        // Taps do nothing when the field has no clickActionListener, and onTouchEvent blocks them
        // entirely while the view is disabled.
        setOnClickListener((View v) -> {
            if (f.clickActionListener != null) {
                f.clickActionListener.onFieldClicked(f);
            }
        });
    }

    private void setValues() {
        // Overrides apply only when "field_data" is a JSONObject; otherwise every default above is
        // kept.
        Object fieldData = field.data.get("field_data");
        if (fieldData != null && fieldData instanceof JSONObject) {
            JSONObject fieldDataJson = (JSONObject) fieldData;
            this.height = fieldDataJson.optInt("height", DEFAULT_HEIGHT);
            this.hPadding = fieldDataJson.optInt("hPadding", DEFAULT_H_PADDING);
            // Passing null as the fallback keeps fontWeight null when the key is absent, which
            // setTextSize treats as no weight change.
            this.fontWeight = fieldDataJson.optString("fontWeight", null);

            if (fieldDataJson.has("iconColor")) {
                this.iconColor = ColorUtils.colorForColorString(context, fieldDataJson.optString("iconColor"));
            }
            if (fieldDataJson.has("caretColor")) {
                this.caretColor = ColorUtils.colorForColorString(context, fieldDataJson.optString("caretColor"));
            }
            if (fieldDataJson.has("fontSize")) {
                this.fontSize = (float) fieldDataJson.optDouble("fontSize");
            }
        }
    }

    /**
     * Sets the background color of the IconButton based on the field color or defaults to white.
     */
    private void setColor() {
        final int defaultColor = Color.WHITE;
        // An empty field colour gives a white button background.
        int fillColor = !field.color.isEmpty() ?
                ColorUtils.colorForColorString(context, field.color) : defaultColor;
        ColorUtils.setButtonBackground(this, fillColor, false);
    }

    /**
     * Sets the caret of the IconButton, unless the field action shows a HUD.
     */
    private void setCaret() {
       // When the action's data has showHUD as true or as 1, the caret is never built and stays
       // null; the spinner then never shows and the caret and spinner margins are never refreshed.
       if(field.action.data != null){
           if(field.action.data.optBoolean("showHUD") || field.action.data.optInt("showHUD", 0) == 1){
               return;
           }
       }
        caret = new ImageView(context);
        caret.setId(View.generateViewId());
        // With TDFieldOptionNoImage the caret view is still added and tinted, but it has no image.
        if (!field.params.contains("TDFieldOptionNoImage")) {
            caret.setImageResource(R.drawable.icn_carrot_fwd_12);
        }
        if(caretColor != Color.WHITE){
            caret.setColorFilter(caretColor);
        } else {
            caret.setColorFilter(ColorUtils.brandPrimaryColor(context));
        }
        caretLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        caretLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL); // Center caret vertically
        caretLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); // Caret is at right of parent
        setCaretLayoutParams();
        addView(caret);
    }

    private void setProgressSpinner() {
        spinner = new TDProgressSpinner(context);
        spinner.setId(View.generateViewId());
        spinnerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Aligned right and centred like the caret, so it takes the caret's place while loading;
        // GONE keeps it out of the layout until startActivityIndicatorView.
        spinnerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); // Spinner is at right of parent
        spinnerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL); // Center spinner vertically
        spinner.setVisibility(View.GONE);
        setSpinnerLayoutParams();
        addView(spinner);
    }

    private void setSpinnerLayoutParams() {
        int spinnerSize = getResources().getDimensionPixelSize(R.dimen.gardafen_general_spinner_size);
        spinnerLayoutParams.width = spinnerSize;
        spinnerLayoutParams.height = spinnerSize;
        // Only a right margin, equal to the horizontal padding, separates the spinner from the
        // edge.
        spinnerLayoutParams.setMargins(0, 0, getHorizontalPadding(), 0);
        spinner.setLayoutParams(spinnerLayoutParams);
    }

    /**
     * Sets the icon of the IconButton based on the provided drawable resource name.
     */
    private void setIcon() {
        icon = new ImageView(context);
        icon.setId(View.generateViewId());
        if(this.iconColor != null) {
            icon.setColorFilter(this.iconColor);
        }
        if (!field.image.isEmpty()) {
            // Resolves a drawable by name after lowercasing and replacing hyphens, so "Home-Icon"
            // looks up "home_icon".
            int resId = context.getResources().getIdentifier(
                    field.image.toLowerCase().replace("-", "_"),
                    "drawable",
                    context.getPackageName());
            // An id of 0 means no drawable has that name; iconResourceId then stays 0 and the icon
            // shows no image.
            if (resId != 0) {
                iconResourceId = resId;
                icon.setImageResource(resId);
            }
        }
        iconLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL); // Center icon vertically
        setIconLayoutParams();
        addView(icon);
    }

    /**
     * @return horizontal padding in pixels
     */
    private int getHorizontalPadding() {
        // Converts hPadding from dp to pixels; 10dp at density 2.5 gives 25px.
        return Math.round(ApiInstance.density * hPadding);
    }

    /**
     * Sets the label of the IconButton based on the field title.
     */
    private void setLabel() {
        label = new TextView(context);
        labelLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        labelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL); // Center label vertically
        // Spans from the icon's right edge to the caret's left edge, or to the parent's right edge
        // when there is no caret.
        labelLayoutParams.addRule(RelativeLayout.RIGHT_OF, icon.getId()); // Label is right of icon
        if(caret != null) {
            labelLayoutParams.addRule(RelativeLayout.LEFT_OF, caret.getId()); // Label is left of caret
        }

        if (field.textColor.isEmpty()) {
            label.setTextColor(Color.BLACK);
        } else {
            label.setTextColor(ColorUtils.colorForColorString(context, field.textColor));
        }
        setLabelLayoutParams();
        label.setText(field.title);
        label.setId(View.generateViewId());
        // Marks this button as the accessibility label for the title view.
        setLabelFor(label.getId());
        setTextSize();              // label has to be setup already
        addView(label);
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void onConfigurationChanged() {
        setTextSize();
        applyLayoutParams();
    }

    /**
     * Applies the layout parameters to the IconButton and its components (icon, label, caret).
     */
    private void applyLayoutParams() {
        // The constructor creates layoutParams before its first call here, so this guard only
        // matters if that order changes.
        if(layoutParams == null) { return; }

        int hMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // Footer and edge-to-edge fields drop the standard side margin and keep only the field's
        // own padding.
        if(field.isFooter() || field.params.contains("TDFieldOptionEdgeToEdge")) {
            hMargin = 0;
        }
        // Padding values are in dp and are scaled by density, while topMargin is added unscaled;
        // padding.left 8 at density 2 with a 16px margin gives a 32px left margin.
        layoutParams.setMargins(
                hMargin + Math.round(field.padding.left * ApiInstance.density),
                Math.round(field.padding.top * ApiInstance.density) + field.topMargin,
                hMargin + Math.round(field.padding.right * ApiInstance.density),
                Math.round(field.padding.bottom * ApiInstance.density)
        );
        this.setLayoutParams(layoutParams);

        setIconLayoutParams();
        setLabelLayoutParams();

        if(caret != null) {
            setSpinnerLayoutParams();
            setCaretLayoutParams();
        }
    }

    // sets caret images margins
    private void setCaretLayoutParams() {
        int hPadding = getHorizontalPadding();
        // Caret right margin is a fixed 15dp, unlike the spinner, which uses the configurable
        // padding.
        caretLayoutParams.setMargins(hPadding, 0, Math.round(ApiInstance.density * 15), 0);
        caret.setLayoutParams(caretLayoutParams);
    }

    private void setIconLayoutParams() {
        // The icon's minimum height (80dp by default, 160px at density 2) sets how tall the
        // wrap-content row becomes.
        icon.setMinimumHeight(Math.round(ApiInstance.density * height));
        icon.setImageResource(iconResourceId);
        int hPadding = getHorizontalPadding();
        iconLayoutParams.setMargins(hPadding, 0, hPadding, 0);
        icon.setLayoutParams(iconLayoutParams);
    }

    // sets IconButton label layout params
    private void setLabelLayoutParams() {
        int labelVMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_label_vertical_margin);
        labelLayoutParams.setMargins(0, labelVMargin, 0, labelVMargin);
        label.setLayoutParams(labelLayoutParams);
    }

    // sets font according to TDFonts.boldFont
    // also:  label has to already exist
    private void setTextSize() {
        TDFont textFont = TDFonts.boldFont();

        if(fontSize != -1) {
            // A "fontSize" override counts as sp; 14 at scaledDensity 3 gives 42px.
            textFont.setSize(fontSize * ApiInstance.scaledDensity);
        }
        if(this.fontWeight != null && !this.fontWeight.isEmpty()) {
            // Only "medium" and "light" change the weight, and any other value keeps the bold
            // font.
            switch (this.fontWeight) {
                case "medium":
                    textFont.inMedium();
                    break;
                case "light":
                    textFont.inLight();
                    break;
            }
        }
        TDFont.setFont(label, textFont);
    }

    @Override
    public void startActivityIndicatorView() {
        ImageView caret = this.caret;

        if(caret == null) { return; }

        // INVISIBLE rather than GONE keeps the caret's space, so the label placed LEFT_OF it does
        // not move while the spinner shows.
        caret.setVisibility(View.INVISIBLE);
        // The spinner takes its colours from the field each time it is shown.
        spinner.setColorScheme(field);
        spinner.setVisibility(VISIBLE);

        String loadingMessage = "Loading.";

        // Screen readers are told "Loading." when the spinner appears.
        announceForAccessibility(loadingMessage);
    }

    @Override
    public void stopActivityIndicatorView() {
        ImageView caret = this.caret;

        if(caret == null) { return; }

        caret.setVisibility(VISIBLE);
        spinner.setVisibility(GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A disabled button consumes no touches, so no click reaches the listener.
        if(this.isEnabled()) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public void setFieldValue(Object result) {
        // Do nothing for icon button
    }

    @Override
    public Object getFieldValue() {
        // Do nothing for icon button
        return null;
    }

    @Override
    public void conditionalFieldAction() {
        // No operation for IconButton
    }
}
