/*
 * Provides the abstract base for form cells that display and edit one Field. The constructor
 * records the screen density and the activity, and links the field back to this view. Subclasses
 * then build the cell from the protected helpers in a fixed order: setLayoutParams, addTitleLabel,
 * then addTopBorder and addBottomBorder. addBottomBorder reads titleLabel's id, so the title must
 * exist first. Focus changes recolor both borders through setHighlighted, which needs both borders
 * to be in place.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

public abstract class FormCellBase extends RelativeLayout implements FieldValueHandler {

    /**
     * Created by addTitleLabel; its id is the anchor that the bottom border and subclass views
     * align to.
     */
    protected TextView titleLabel;
    protected View topBorder;
    protected View bottomBorder;
    protected float density;
    protected MainActivity mainAct;
    protected Field field;
    /**
     * Set by a subclass before addTitleLabel runs, so that the title is laid out to its left
     * instead of taking a fixed right margin.
     */
    public ImageView checkButton;

    public FormCellBase(final MainActivity activity, final Field field) {
        super(activity);
        // Field padding values are multiplied by this to get pixels in setLayoutParams and
        // addTitleLabel.
        density = activity.getResources().getDisplayMetrics().density;
        mainAct = activity;
        this.field = field;
        // The back-reference lets code that holds the Field reach this cell.
        this.field.view = this;

        // The default focus highlight only exists from API 26; turning it off leaves the border
        // colors from setHighlighted as the only focus cue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setDefaultFocusHighlightEnabled(false);
        }
        setBackgroundResource(R.drawable.gardafen_bg_text_field);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Losing focus always clears the highlight; gaining it only highlights when navigating by
        // keyboard or D-pad, not after a touch.
        if (!gainFocus) {
            setHighlighted(false);
        } else if(!isInTouchMode()) {
            setHighlighted(true);
        }
    }

    protected void addTopBorder()
    {
        topBorder = new View(mainAct);
        RelativeLayout.LayoutParams params
                = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(R.dimen.gardafen_general_separator));
        topBorder.setLayoutParams(params);
        topBorder.setBackgroundColor(getResources().getColor(R.color.secondaryGrayColor));
        addView(topBorder);
    }

    protected void addBottomBorder()
    {
        bottomBorder = new View(mainAct);
        bottomBorder.setId(R.id.cell_bottom_border);
        RelativeLayout.LayoutParams params
                = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(R.dimen.gardafen_general_separator));
        // Pins the border to the bottom edge of the title label, so titleLabel must already be
        // created.
        params.addRule(RelativeLayout.ALIGN_BOTTOM, titleLabel.getId());
        bottomBorder.setLayoutParams(params);
        bottomBorder.setBackgroundColor(getResources().getColor(R.color.secondaryGrayColor));
        addView(bottomBorder);
    }

    protected void setLayoutParams() {
        int desiredLeftMargin =  getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // The separator thickness is subtracted so the bottom border sits inside the requested
        // padding; e.g. padding.bottom 10 at density 2 with a 1 px separator gives 20 - 1 = 19 px.
        int bottomMargin = Math.round(field.padding.bottom * density) - getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);

        if (field.params.contains("TDFieldOptionIndent")) {
            // Indented fields get double the standard horizontal margin on both sides.
            desiredLeftMargin *= 2;
        }

        if (field.isFooter())
            desiredLeftMargin = 0;

        if (field.params.contains("TDFieldOptionDropdownConditionalSwitch"))
        {
            // Inside a conditional dropdown switch, only the first field keeps a top margin; every
            // one gets the fixed vertical margin at the bottom, replacing the padding-based value.
            if (!field.params.contains("TDFieldOptionDropdownFirst")) {
                field.topMargin = 0;
            }
            else {
                field.topMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_field_vertical_margin);
            }
            bottomMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_field_vertical_margin);

        }
        LinearLayout.LayoutParams params
                = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Horizontal margins add the scaled padding to the base margin; e.g. a 16 px margin with
        // padding.left 4 at density 2 gives 24 px on the left.
        params.setMargins(desiredLeftMargin + Math.round(field.padding.left * density),
                Math.round(field.padding.top * density) + field.topMargin,
                desiredLeftMargin + Math.round(field.padding.right * density),
                bottomMargin);

        setLayoutParams(params);
    }

    protected void addTitleLabel()
    {
        titleLabel = new TextView(mainAct);
        titleLabel.setMinimumHeight(mainAct.pixDimen(R.dimen.gardafen_cell_height));
        RelativeLayout.LayoutParams params
                = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        if (checkButton != null) {
            params.addRule(RelativeLayout.LEFT_OF, checkButton.getId());
        } else {
            // Without a check button, 20 dp on the right keeps the text clear of the cell edge.
            params.rightMargin = Math.round(20 * density);
        }

        int padding = getResources().getDimensionPixelSize(R.dimen.gardafen_cell_title_padding);
        titleLabel.setPadding(padding, padding, padding, padding);
        titleLabel.setEllipsize(TextUtils.TruncateAt.END);
        titleLabel.setId(R.id.cell_check_title_label);
        titleLabel.setLayoutParams(params);
        setTextSize();
        titleLabel.setTextColor(Color.BLACK);
        titleLabel.setGravity(Gravity.CENTER_VERTICAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Letter spacing needs API 21, so older devices keep the default spacing.
            titleLabel.setLetterSpacing(Misc.getDefaultLetterSpacing(getContext()));
        }
        addView(titleLabel);
    }

    private void setTextSize() {
        TDFont.setFont(titleLabel, TDFonts.fieldBodyFont());
    }

    @Override
    public int getBottomMargin() {
        // Only the last field in a group reports extra bottom spacing; all others report 0.
        if (field.params.contains("TDFieldOptionIsLast")) {
            return getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_bottom_padding);
        }
        return 0;
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void onConfigurationChanged() {
        // Reapplies the body font so the text size follows the new configuration.
        setTextSize();
    }

    protected void setHighlighted(boolean isHighlighted) {
        int borderColor = getBorderColor(isHighlighted);
        topBorder.setBackgroundColor(borderColor);
        bottomBorder.setBackgroundColor(borderColor);
    }

    protected int getBorderColor(boolean isHighlighted) {
        if (isHighlighted) {
            // Highlighting uses the screen's bar color when both field and screen are set, and
            // otherwise falls back to the light green resource.
            return field != null && field.screen != null ? ColorUtils.colorForColorString(mainAct, field.screen.barColor) : getResources().getColor(R.color.lightGreenColor);
        } else {
            return getResources().getColor(R.color.secondaryGrayColor);
        }
    }
}
