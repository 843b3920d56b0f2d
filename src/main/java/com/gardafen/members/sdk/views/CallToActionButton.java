/*
 * Builds a tappable button row from a Field: a label, an icon on the right, an optional left image
 * for call or fax, and a hidden progress spinner, all placed with RelativeLayout rules. init
 * creates the children in a fixed order. The icon comes first so the label can be placed to the
 * left of the icon's id, then the label, then the spinner. It then reads the option strings in
 * field.params to pick the image, rotation, colors, timer, theme and enabled state.
 * applyLayoutParams sets the outer LinearLayout params and reapplies every child's params, both at
 * construction and on a configuration change. The stored backgroundColor is repainted on enable,
 * and a lighter blend of it is used while disabled. The activity-indicator methods swap the
 * spinner with the icon, or with the label when the custom theme centers the text.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Layout;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.SizeType;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.UITimer;
import com.gardafen.members.sdk.utils.accessibility.CallToActionButtonAccessibilityDelegate;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

import org.json.JSONObject;

/**
 * Implements FieldValueHandler but holds no value: getFieldValue returns null and setFieldValue
 * ignores its input.
 */
public class CallToActionButton extends RelativeLayout implements FieldValueHandler, IndicatorViewActions {

    /**
     * Marker written into field.image, either by the TDFieldOptionNoImage option or by a caller,
     * meaning "hide the icon and center the label".
     */
    public static final String NO_ICON="no_icon";
    public static String TYPE = "callToActionButton";

    /**
     * Radius in dp, scaled by ApiInstance.density in setBackgroundWithColor; for example, a
     * density of 2.0 gives 8 pixels.
     */
    public static final int CORNER_RADIUS_DEFAULT = 4;

    protected Context context;
    private Field field;
    private boolean isInAlertView;
    protected LinearLayout.LayoutParams layoutParams;
    /**
     * Stays white unless field.color is set or setColor is called; the disabled look blends from
     * it without overwriting it, so re-enabling restores it.
     */
    private int backgroundColor = Color.WHITE;
    public ImageView icon;
    private ImageView leftImage;
    /**
     * Resource ids are kept so setImageLayoutParams and setIconLayoutParams can set the image
     * again after a relayout; 0 means no image chosen yet.
     */
    private int leftImageResourceId;
    private int iconResourceId;
    public TextView label;
    /**
     * Created only when TDFieldOptionUItimer is present and the field data holds a JSONObject
     * under "ui_timer_values".
     */
    private UITimer uiTimer;

    protected TDProgressSpinner spinner;

    /**
     * The child params are kept as fields so setTheme and the NO_ICON branch can remove rules
     * after creation, and applyLayoutParams can reapply them.
     */
    private RelativeLayout.LayoutParams iconLayoutParams;
    private RelativeLayout.LayoutParams labelLayoutParams;
    private RelativeLayout.LayoutParams spinnerLayoutParams;
    private RelativeLayout.LayoutParams leftImageLayoutParams;

    /**
     * Builds the button and adds it through the shared helper; for a ConstraintLayout container
     * the field's layout params are also applied. Returns whatever the helper reports about the
     * add.
     */
    public static boolean create(Context context, ViewGroup container, Field field, int index) {
        CallToActionButton callToActionButton = new CallToActionButton(context, field);
        boolean isAdded = UIFactory.Helpers.addFieldWithParams(context, container, index, callToActionButton, field);
        if (container instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field);
        }
        return isAdded;
    }

    public CallToActionButton(Context context) {
        super(context);
        init(context);
    }

    public CallToActionButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CallToActionButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The field is assigned before init because init reads it for almost every setup step.
     */
    public CallToActionButton(Context context, Field field) {
        super(context);
        this.field = field;
        init(context);
    }

    /**
     * isInAlertView must be set before init, since applyLayoutParams reads it to drop the
     * horizontal margin and use a 15 dp top margin.
     */
    public CallToActionButton(Context context, Field field, boolean isInAlertView) {
        super(context);
        this.field = field;
        this.isInAlertView = isInAlertView;
        init(context);
    }

    public int getColor() {
        return this.backgroundColor;
    }

    private void init(Context context) {
        this.context = context;

        if (this.field != null) {
            // Back-reference so code holding the Field can reach this view.
            this.field.view = this;
        }

        setGravity(Gravity.CENTER_VERTICAL);

        // checking for AutomatedTesting
        if (ApiInstance.isAutomatedTesting && this.field != null && this.field.name != null && !this.field.name.isEmpty()) {
            final StringBuilder calltoactionAccessibility = new StringBuilder("_CallToActionButton_");
            calltoactionAccessibility.append(this.field.name);

            if (this.field.title != null && !this.field.title.isEmpty()) {
                calltoactionAccessibility.append("|");
                calltoactionAccessibility.append(this.field.title.split("\n")[0].toUpperCase());
            }

            setContentDescription(calltoactionAccessibility.toString());
        }

        // initialize icon
        setIcon();

        // initialize label and add to view
        label = new TextView(context);
        labelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        labelLayoutParams.addRule(RelativeLayout.LEFT_OF, this.icon.getId());
        setLabelLayoutParams();

        label.setTextColor(Color.WHITE);
        setTextSize();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            label.setLetterSpacing(Misc.getDefaultLetterSpacing(getContext()));
        }

        //Set Label ID for look-up from the icon
        this.setLabelFor(label.getId());

        addView(label);

        // initialize spinner and add to view
        spinner = new TDProgressSpinner(context);

        spinnerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        setSpinnerLayoutParams();
        // The spinner shares the icon's right-edge position, which lets
        // start/stopActivityIndicatorView swap one for the other.
        spinnerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        spinnerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        spinner.setVisibility(GONE);
        //Set Label ID for look-up from the spinner
        this.setLabelFor(spinner.getId());

        addView(spinner);

        // Without a field, setup stops here: there are no outer layout params, text, background or
        // click handling.
        if (field == null) {
            return;
        }

        // Default full-width params; applyLayoutParams replaces them when a size option asks for a
        // weighted width.
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        applyLayoutParams();

        if (!field.title.isEmpty()) {
            setText(field.title);
        }

        if (!field.color.isEmpty()) {
            backgroundColor = ColorUtils.colorForColorString(context, field.color);
        }
        
        setBackgroundColor();

        // A click is forwarded to the field's listener when one is set; otherwise the tap does
        // nothing.
        setOnClickListener(view -> {
            if (field.clickActionListener != null) {
                field.clickActionListener.onFieldClicked(field);
            }
        });

        //if params contain no image
        if (field.params.contains("TDFieldOptionNoImage")) {
            field.image = NO_ICON;
        }

        // An empty name or "icn-arrow-prpl" falls through to the default forward arrow icon.
        if (!field.image.isEmpty() && !field.image.equalsIgnoreCase("icn-arrow-prpl")) {

            if (field.image.equals(NO_ICON)) {
                icon.setVisibility(INVISIBLE);
                label.setGravity(Gravity.CENTER);
                // With the icon invisible, the label is no longer anchored left of it, so it can
                // span the width and center its text.
                labelLayoutParams.removeRule(LEFT_OF);
            } else {
                // The image name is mapped to a drawable name; for example "icn-Check-Mark"
                // becomes "icn_check_mark". The lookup returns 0 when there is no match, and the
                // icon is then left unchanged.
                int drawableId = context.getResources().getIdentifier(field.image.toLowerCase().replace("-", "_"), "drawable", context.getPackageName());

                if (drawableId != 0) {
                    iconResourceId = drawableId;
                    icon.setImageResource(iconResourceId);
                }
            }
        } else {
            //Set default icon
            iconResourceId = R.drawable.icn_carrot_fwd_12;
            icon.setImageResource(iconResourceId);
        }

        //if params contain rotate icon 180
        if (this.field.params.contains("TDFieldOptionRotateIcon180")) {
            icon.setRotation(180);
        }

        // textColor tracks the label color so that, by default, the icon tint matches the text.
        int textColor = Color.WHITE;

        //Set text color if defined
        if (this.field.textColor != null && !this.field.textColor.isEmpty()) {
            label.setTextColor(ColorUtils.colorForColorString(context, this.field.textColor));
            textColor = ColorUtils.colorForColorString(context, this.field.textColor);

        } else {
            label.setTextColor(Color.WHITE);
        }

        int tintColor = textColor;
        // The "tintColor" entry is used only when it is a String; otherwise the tint stays equal
        // to the text color.
        Object forTintColor = Misc.fieldDataObject(this.field, "tintColor");
        if (forTintColor instanceof String) {
            tintColor = ColorUtils.colorForColorString(context, (String) forTintColor);
        }

        //Set tint color to icon
        this.icon.setColorFilter(tintColor);


        // When both options are present, Call wins over Fax.
        if (field.params.contains("TDFieldOptionButtonCall")) {
            setLeftImage(R.drawable.icn_phonenumber);
        } else if (field.params.contains("TDFieldOptionButtonFax")) {
            setLeftImage(R.drawable.icn_fax);
        }

        //Set Label ID for look-up from the Icon
        if (this.icon != null) {
            this.setLabelFor(icon.getId());
        }

        // setTheme runs after the icon and label gravity are set, so its centering overrides them.
        setUITimer();
        setTheme();

        // Going through setEnabled also switches to the blended disabled background.
        if(this.field.params.contains("TDFieldOptionIsInactive")){
            setEnabled(false);
        }

        ViewCompat.setAccessibilityDelegate(this, new CallToActionButtonAccessibilityDelegate(this, field, label));

        if (this.field.layout != null) {
            // Elevation is given in dp and scaled by density.
            Float elevation = this.field.layout.elevation;
            if (elevation != null) {
                this.setElevation(ApiInstance.density * elevation);
            }
        }
    }

    /**
     * Acts only when shouldCenter holds. It hides the icon, centers the label, and moves the
     * spinner to the horizontal center, where it replaces the label while loading.
     */
    private void setTheme() {
        if (!shouldCenter()) { return; }

        this.icon.setVisibility(INVISIBLE);

        this.spinnerLayoutParams.removeRule(ALIGN_PARENT_RIGHT);
        this.spinnerLayoutParams.addRule(CENTER_HORIZONTAL);

        this.label.setGravity(Gravity.CENTER);
        this.labelLayoutParams.removeRule(LEFT_OF);
    }

    public void setColor(int color) {
        this.backgroundColor = color;
        setBackgroundColor();
    }

    public void setBackgroundColor() {
        setBackgroundWithColor(this.backgroundColor);
    }

    public void setBackgroundWithColor(int color) {
        // Buttons whose field type is the settings type keep whatever background they already
        // have.
        if (field.type.equals(SettingsButton.TYPE)) { return; }

        float cornerRadiusInPixels = CORNER_RADIUS_DEFAULT * ApiInstance.density;
        // The default outline depends on the runtime class. A layout cornerRadius turns the
        // outline on even for a SettingsButton.
        boolean bgDrawableWithOutline = !(this instanceof SettingsButton);
        // If params contain TDFieldOptionStyleChat gets the corner radius
        // Else if params don't contain TDFieldOptionStyleChat but field.layout.cornerRadius is not null
        //      gets field.layout.cornerRadius and always draws the outline
        if (field.params.contains("TDFieldOptionStyleChat")) {
            cornerRadiusInPixels = ChatBubble.getCornerRadius();
        } else if (field.layout != null && field.layout.cornerRadius != null) {
            // For example, cornerRadius 10 at density 3 gives 30 pixels.
            cornerRadiusInPixels = field.layout.cornerRadius * ApiInstance.density;
            bgDrawableWithOutline = true;
        }

        ColorUtils.setButtonBackground(this, color, bgDrawableWithOutline, cornerRadiusInPixels, field.layout);
    }

    @Override
    public void setBackgroundColor(int color) {
        final StateListDrawable stateListDrawable = new StateListDrawable();

        final ColorDrawable popSelect = new ColorDrawable(ColorUtils.getHighlightColor(color));
        final ColorDrawable normado = new ColorDrawable(color);

        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, popSelect);
        stateListDrawable.addState(new int[]{}, normado);

        super.setBackground(stateListDrawable);
    }

    private void setUITimer() {
        if (!field.params.contains("TDFieldOptionUItimer")) {
            return;
        }

        Object object = Misc.fieldDataObject(this.field, "ui_timer_values");

        if (object instanceof JSONObject) {
            this.uiTimer = new UITimer(this, (JSONObject) object);
        }
    }

    /**
     * The generated id lets the label be placed RIGHT_OF this image. Since the label is already
     * LEFT_OF the icon, it sits between the two.
     */
    private void setLeftImage(int leftImageID) {
        this.leftImage = new ImageView(context);
        this.leftImageResourceId = leftImageID;
        this.leftImage.setImageResource(this.leftImageResourceId);

        final int amendedViewId = View.generateViewId();
        leftImage.setId(amendedViewId);
        this.labelLayoutParams.addRule(RelativeLayout.RIGHT_OF, amendedViewId);
        this.leftImageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        this.leftImageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        setImageLayoutParams();

        addView(this.leftImage);

        // With a field color, the image is tinted with the button color, and the background is
        // replaced by the rounded focusable resource set in init before this call.
        if (!field.color.isEmpty()) {
            leftImage.setColorFilter(ColorUtils.colorForColorString(context, field.color));
            this.setBackgroundResource(R.drawable.gardafen_bg_general_focusable_rounded);
        }
    }

    /**
     * Makes the spinner square from one dimension resource, with a right margin. The null guard
     * covers calls made before the spinner or its params exist.
     */
    private void setSpinnerLayoutParams() {
        if (spinner == null || this.spinnerLayoutParams == null) {
            return;
        }
        final int dimension = getResources().getDimensionPixelSize(R.dimen.gardafen_general_spinner_size);

        this.spinnerLayoutParams.width = dimension;
        this.spinnerLayoutParams.height = dimension;

        this.spinnerLayoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_spinner_padding), 0);

        spinner.setLayoutParams(this.spinnerLayoutParams);
    }

    private void setLabelLayoutParams() {
        if (this.labelLayoutParams == null || label == null) {
            return;
        }

        // The same margin is used left and right; the vertical margin applies top and bottom.
        int leftRightMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_padding);
        int verticalMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_label_vertical_margin);

        labelLayoutParams.setMargins(leftRightMargin, verticalMargin, leftRightMargin, verticalMargin);
        if (field.params.contains("TDFieldOptionTextAlignCenter")) {
            label.setGravity(Gravity.CENTER);
        }
        label.setLayoutParams(labelLayoutParams);
    }

    private void setIcon() {
        icon = new ImageView(context);
        icon.setColorFilter(Color.WHITE);

        icon.setId(R.id.call_to_action_button_icon);
        iconLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        iconLayoutParams.addRule(CENTER_VERTICAL);
        iconLayoutParams.addRule(ALIGN_PARENT_RIGHT);
        setIconLayoutParams();

        this.addView(icon);
    }

    /**
     * Sets the icon's minimum height. Chat style uses 40 dp, so density 2.75 gives 110 pixels. A
     * dp layout height uses that height. Anything else uses the button height resource. The right
     * margin is 0 under TDFieldOptionNoImage.
     */
    private void setIconLayoutParams() {
        if (icon == null || iconLayoutParams == null) {
            return;
        }

        Layout layout = field.layout;

        // If params contain TDFieldOptionStyleChat sets the minHeight to 40dp in pixels
        // Else if params don't contain TDFieldOptionStyleChat but layout is not null
        //      sets min height to either layout.height * ApiInstance.density
        //          or to gardafen_call_to_action_button_height
        //      depends on layout.height is not null and type dp, if null sets to gardafen_call_to_action_button_height
        // Else sets min height to gardafen_call_to_action_button_height
        if (field.params.contains("TDFieldOptionStyleChat")) {
            icon.setMinimumHeight(Math.round(40 * ApiInstance.density));
        } else if (layout != null) {
            if (layout.height != null && layout.height.getType() == SizeType.DP) {
                icon.setMinimumHeight(Math.round(layout.height.getValue() * ApiInstance.density));
            } else {
                icon.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_height));
            }
        } else {
            icon.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_height));
        }
        int paddingRight = getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_padding);
        paddingRight = field.params.contains("TDFieldOptionNoImage") ? 0 : paddingRight;

        iconLayoutParams.setMargins(0, 0, paddingRight, 0);
        icon.setLayoutParams(iconLayoutParams);
        // The stored id is reapplied here; it is 0 before init chooses an image.
        icon.setImageResource(this.iconResourceId);
    }

    private void setImageLayoutParams() {
        if (this.leftImage == null || this.leftImageLayoutParams == null) {
            return;
        }
        this.leftImage.setLayoutParams(leftImageLayoutParams);
        this.leftImage.setImageResource(this.leftImageResourceId);
    }

    /**
     * Call and fax buttons use the body font; all others use the call-to-action font.
     */
    private void setTextSize() {
        if (field.params.contains("TDFieldOptionButtonCall") || field.params.contains("TDFieldOptionButtonFax")) {
           TDFont.setFont(label, TDFonts.fieldBodyFont());
        } else {
            TDFont.setFont(label, TDFonts.callToActionButtonFont());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isEnabled()) return super.onTouchEvent(ev);
        else return false;
    }

    /**
     * With TDFieldOptionSubtitle, the text keeps its case and the part from the first newline to
     * the end is styled. For "Call us\nMon-Fri" the span covers 7 to 15. Under
     * TDFieldOptionFontMediumHeader the whole label takes the medium size and the subtitle the
     * regular body size; otherwise the subtitle gets the light typeface.
     */
    public void setText(String text) {
        Spannable spannable;
        if (this.field != null && field.params.contains("TDFieldOptionSubtitle")) {
            if (field.params.contains("TDFieldOptionFontMediumHeader")) {
                TDFont.setFont(label, TDFonts.regularFont().withMediumBodySize(getContext()));
            }
            spannable = new SpannableStringBuilder(text);
            if (text.contains("\n")) {
                int subtitleStartIndex = text.indexOf("\n");
                if (field.params.contains("TDFieldOptionFontMediumHeader")) {
                    spannable.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(R.dimen.tdfont_regular_body_size)), subtitleStartIndex, text.length(), 0);

                } else {
                    spannable.setSpan(new CustomTypefaceSpan(TDFonts.callToActionButtonFont().inLight().getTypeface()), subtitleStartIndex, text.length(), 0);
                }
            }

        } else if(this.field != null && field.params.contains("TDFieldOptionRetainFontCase")){
            spannable = new SpannableStringBuilder(text);
        } else {
            // Without the subtitle or retain-case options, the text is shown upper-cased.
            spannable = new SpannableStringBuilder(text.toUpperCase());
        }
        // The call/fax font is set again after any subtitle font change made above.
        if (field.params.contains("TDFieldOptionButtonCall") || field.params.contains("TDFieldOptionButtonFax")) {
            TDFont.setFont(label, TDFonts.fieldBodyFont());
        }
        label.setText(spannable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            setBackgroundColor();
        } else {
            setBackgroundWithColor(ColorUtils.blendColor(Color.WHITE, backgroundColor, 0.35f));
        }
    }

    @Override
    public void startActivityIndicatorView() {
        icon.setVisibility(INVISIBLE);
        spinner.setColorScheme(field);
        spinner.setVisibility(VISIBLE);

        if (shouldCenter()) { label.setVisibility(INVISIBLE); }

        announceForAccessibility("Loading.");
    }

    @Override
    public void stopActivityIndicatorView() {
        if (!shouldCenter()) {
            icon.setVisibility(VISIBLE);
        } else {
            label.setVisibility(VISIBLE);
        }
        spinner.setVisibility(GONE);
    }

    /**
     * Only hides the spinner; an icon or label hidden by start stays hidden.
     */
    public void hideActivityIndicatorView() {
        spinner.setVisibility(GONE);
    }

    public float[] getSpinnerCenterLocation() {
        // r is half the spinner size; a spinner at (100, 500) with size 40 gives (120, 520).
        float r = getResources().getDimensionPixelSize(R.dimen.gardafen_general_spinner_size) / 2.0f;
        // getLocationOnScreen fills in the spinner's top-left corner in screen pixels. Adding r
        // assumes the spinner is drawn at the square size set in setSpinnerLayoutParams.
        int[] location = new int[] {0, 0};
        spinner.getLocationOnScreen(location);

        return new float[] { location[0] + r, location[1] + r };
    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_bottom_padding);
    }

    @Override
    public Field getField() {
        return this.field;
    }

    @Override
    public void onConfigurationChanged() {
        this.setTextSize();
        applyLayoutParams();
    }

    /**
     * Horizontal margin is 0 for footers, alert views and TDFieldOptionZeroPadding. If several
     * size options appear, the last one in params wins. A weighted width of 0 lets a horizontal
     * LinearLayout share the row; for example, HalfSize gives weight 0.5.
     */
    private void applyLayoutParams() {
        if (field == null || this.layoutParams == null) {
            return;
        }
        final int dimension = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        int margin = (field.isFooter() || isInAlertView || field.params.contains("TDFieldOptionZeroPadding")) ? 0 : dimension;

        int topMargin = field.topMargin;

        if (isInAlertView) {
            topMargin = Math.round(15f * ApiInstance.density);
        }

        // get weight and set width
        float weight = 0.0f;
        int width = LayoutParams.MATCH_PARENT;
        for (String param : field.params) {
            if (param.equals("TDFieldOptionHalfSize")) {
                weight = 0.5f;
                width = 0;
            } else if (param.equals("TDFieldOptionTwoThirdsSize")) {
                weight = 2f/3f;
                width = 0;
            } else if (param.equals("TDFieldOptionThirdSize")) {
                weight = 1/3f;
                width = 0;
            }
        }

        // set weight
        if (weight != 0) {
            // New params are made only for a size option; otherwise the existing object is reused.
            layoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = weight;
        }

        // set margins
        layoutParams.setMargins(
                margin + Math.round(field.padding.left * ApiInstance.density),
                topMargin + Math.round(field.padding.top * ApiInstance.density),
                margin + Math.round(field.padding.right * ApiInstance.density),
                Math.round(field.padding.bottom * ApiInstance.density)
        );

        // If params contain TDFieldOptionStyleChat sets left and right margin
        if (field.params.contains("TDFieldOptionStyleChat")) {
            // Chat style replaces the left and right margins with values derived from the chat
            // bubble icon and label spacing.
            layoutParams.leftMargin = (ChatBubble.getIconMargin() * 2 + ChatBubble.getIconSize());
            layoutParams.rightMargin = (ChatBubble.getMarginLabel() * 2);
        }

        // set height
        Layout layout = this.field.layout;
        if (layout != null && layout.height != null && layout.height.getType() == SizeType.DP) {
            setMinimumHeight(Math.round(layout.height.getValue() * ApiInstance.density));
        }

        // The child params are reapplied after the outer ones so resource dimensions are read
        // again, for example after a configuration change.
        setLayoutParams(layoutParams);
        setIconLayoutParams();
        setImageLayoutParams();
        setLabelLayoutParams();
        setSpinnerLayoutParams();
    }

    @Override
    public void conditionalFieldAction() {

    }

    @Override
    public String getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object fieldValue) {

    }

    private boolean isThemed() {
        // Only the exact theme name "TDThemeCustom1" counts; a null theme is treated as unthemed.
        return ApiInstance.theme != null && ApiInstance.theme.equals("TDThemeCustom1");
    }

    // Only true if isThemed() == true and TDFieldOptionTextAlignCenter
    private boolean shouldCenter() {
        return isThemed() && this.field.params.contains("TDFieldOptionTextAlignCenter");
    }
}
