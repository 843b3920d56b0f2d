/*
 * Draws a bullet row for a form: a circle in the field's color at the left, vertically centered,
 * holding the field title in white or a white-tinted drawable named by the field's image, with a
 * black text label to its right and an optional date line below that label. The constructor reads
 * the sub-status flag and date from the "field_data" JSONObject, then builds the child views in
 * order, and onDraw paints the circle behind them. The FieldValueHandler methods carry no value:
 * getFieldValue returns null and the bottom margin is 0.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

import org.json.JSONObject;

/**
 * A form field that draws a colored circle bullet with a title or icon, a text label and an
 * optional status change date below it.
 */
public final class FormBullet extends RelativeLayout implements FieldValueHandler {
    public static String TYPE = "formBullet";
    /**
     * Builds the bullet, adds it through the UIFactory helper and returns whether it was added.
     */
    public static boolean create(Context context, ViewGroup parent,
                                 Field field, int index) {
        FormBullet view = new FormBullet(context, field);
        boolean added = UIFactory.Helpers.addFieldWithParams(context, parent, index, view, field);
        // Apply the field's layout params
        UIFactory.Helpers.applyFieldLayoutParams(context, field);
        return added;
    }


    private int size;
    private int hMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

    private TextView circleLabel = new TextView(getContext());
    private TextView subLabel = new TextView(getContext());

    private Paint circlePaint = new Paint();

    private Field tdField;
    private JSONObject fieldData = null;

    private boolean isSubStatus;

    public FormBullet(Context context, Field field) {
        super(context);
        this.tdField = field;
        field.view = this;

        size = getResources().getDimensionPixelSize(R.dimen.gardafen_form_bullet_height);

        // Anything other than a JSONObject leaves fieldData null, so no date line is shown and
        // isSubStatus stays false; optBoolean also yields false when the key is absent.
        Object fieldDataObject = field.data.get("field_data");
        if (fieldDataObject != null && (fieldDataObject instanceof JSONObject)) {
            this.fieldData = (JSONObject) fieldDataObject;
            isSubStatus = fieldData.optBoolean("isSubStatus");
        }

        // A RelativeLayout skips onDraw by default, so without this the circle would never be
        // painted.
        this.setWillNotDraw(false);
        this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The check mark comes last so it is drawn above the earlier children and can hide the
        // circle label already set up.
        setCircleLabel();
        setSubLabel();
        setUpdatedLabel();
        setCheckMark();
        int color = ColorUtils.colorForColorString(context, field.color);

        circlePaint.setAntiAlias(true);
        circlePaint.setColor(color);
    }

    private void setCheckMark() {
        if (tdField.image.isEmpty()) {
            return;
        }

        // The image name is lowercased and hyphens become underscores to match resource naming,
        // e.g. "Check-Mark" looks up "check_mark"; getIdentifier returns 0 when no such drawable
        // exists, and the title text stays.
        int drawableId = getResources().getIdentifier(tdField.image.toLowerCase().replace("-","_"), "drawable", getContext().getPackageName());
        if (drawableId == 0) {
            return;
        }

        // The icon takes the title's place inside the circle.
        circleLabel.setVisibility(GONE);

        ImageView checkmark = new ImageView(getContext());
        RelativeLayout.LayoutParams leftLayoutParams = new RelativeLayout.LayoutParams(size, size);
        leftLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        checkmark.setScaleType(ImageView.ScaleType.CENTER);
        checkmark.setLayoutParams(leftLayoutParams);
        checkmark.setImageResource(drawableId);
        // Tinted white so the icon stands out on the colored circle.
        checkmark.setColorFilter(Color.WHITE);
        addView(checkmark);
    }

    private void setUpdatedLabel() {
        if (fieldData == null) {
            return;
        }

        String text = fieldData.optString("formattedStatusChangeDate");
        if (text.isEmpty()) {
            return;
        }

        TextView formattedStatusChangeDate = new TextView(getContext());
        formattedStatusChangeDate.setText(text);
        formattedStatusChangeDate.setTextColor(Color.BLACK);

        TDFont.setFont(formattedStatusChangeDate, TDFonts.lightFont());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The sub label needs an id before the BELOW rule can anchor this date line to it.
        subLabel.setId(View.generateViewId());

        layoutParams.addRule(RelativeLayout.BELOW, subLabel.getId());

        // Same offset as the sub label so both lines start right of the circle: size plus 12dp,
        // e.g. a 40px bullet at density 2 gives 40 + 24 = 64px.
        layoutParams.leftMargin = size + Math.round(12 * getResources().getDisplayMetrics().density);
        layoutParams.topMargin = Math.round(5 * getResources().getDisplayMetrics().density);
        formattedStatusChangeDate.setLayoutParams(layoutParams);

        addView(formattedStatusChangeDate);
    }

    private void setSubLabel() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The label is pinned to the top of the row, leaving room for the date line beneath it.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.leftMargin = size + Math.round(12 * getResources().getDisplayMetrics().density);
        layoutParams.topMargin = Math.round(5 * getResources().getDisplayMetrics().density);
        subLabel.setLayoutParams(layoutParams);
        subLabel.setTextColor(Color.BLACK);

        TDFont.setFont(subLabel, TDFonts.fieldBodyFont());

        if (!tdField.text.isEmpty()) {
            subLabel.setText(tdField.text);
        }
        addView(subLabel);
    }

    private void setCircleLabel() {
        // A square the size of the bullet at the top-left, the same column whose center x onDraw
        // uses for the circle.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
        circleLabel.setLayoutParams(layoutParams);

        circleLabel.setTextColor(Color.WHITE);

        circleLabel.setGravity(Gravity.CENTER);
        TDFont.setFont(circleLabel, TDFonts.fieldHeaderFont());

        if (!tdField.title.isEmpty()) {
            circleLabel.setText(tdField.title);
        }
        addView(circleLabel);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // By default the circle fills the bullet square; a sub-status bullet uses a fixed 18dp
        // radius instead (54px at density 3) and hides the title.
        float radius = size / 2f;
        if (isSubStatus) {
            radius = 18f * getResources().getDisplayMetrics().density;
            circleLabel.setVisibility(GONE);
        }

        int h = getHeight();

        // Center x stays in the left column, and center y is half the current view height, so the
        // circle is vertically centered however tall the labels make the row.
        canvas.drawCircle(size / 2f, h / 2f, radius, circlePaint);
    }

    @Override
    public Field getField() {
        return tdField;
    }

    @Override
    public void conditionalFieldAction() {

    }

    @Override
    public void onConfigurationChanged() {
        // required empty override to implement FieldValueHandler interface
    }

    public void setFieldValue(Object value) {

    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

}
