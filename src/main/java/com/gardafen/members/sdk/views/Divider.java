/*
 * Draws a plain colored block used as a horizontal divider, whose thickness comes from the field's
 * text read as a number of dp. The create method adds the view to the root and applies the field's
 * layout params only when the root is a ConstraintLayout. The divider fills the available width,
 * less the field padding and a standard side margin unless the edge-to-edge option is set.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;

public final class Divider extends View implements FieldValueHandler {

    public static String TYPE = "divider";

    private Field field;

    public static boolean create(Context context, ViewGroup rootView, Field field, int rootViewIndex) {
        Divider view = new Divider(context, field);
        UIFactory.Helpers.addToRootView(view, rootView, rootViewIndex);

        if (rootView instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field);
        }

        // Returns true whether or not the view was placed, unlike helpers that report success.
        return true;
    }

    public Divider(Context context, Field field) {
        super(context);

        this.field = field;

        // Set the background color for the divider block
        if (!field.color.isEmpty()) {
            setBackgroundColor(ColorUtils.colorForColorString(context, field.color));
        } else {
            // With no color on the field the divider falls back to black.
            setBackgroundColor(Color.BLACK);
        }

        // Figure out height of the divider. A scale of 1.0 is used by default.
        float density = this.getResources().getDisplayMetrics().density;

        int height;
        int scale = Misc.parseInt(field.text);

        // A -1 from Misc.parseInt gives a thickness of one dp; for example, text "3" at density
        // 2.0 gives 6px, and "-1" at density 2.0 gives 2px.
        if (scale == -1) {
            height = Math.round(density);
        } else {
            height = Math.round(scale * density);
        }

        // Set layout properties
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        int edgeMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        if (field.params.contains("TDFieldOptionEdgeToEdge")) {
            // Edge-to-edge drops only the standard side margin; the field's own left and right
            // padding still applies.
            edgeMargin = 0;
        }
        // Both sides add the same edgeMargin to the scaled padding; for example, padding.left 4 at
        // density 2.0 with a 16px edge margin gives a left margin of 24px.
        layoutParams.setMargins(Math.round(field.padding.left * density) + edgeMargin, Math.round(field.padding.top * density)
                        + field.topMargin, Math.round(field.padding.right * density) + edgeMargin,
                        Math.round(field.padding.bottom * density));

        setLayoutParams(layoutParams);
    }

    @Override
    public Field getField() {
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
        // Not yet implemented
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
}
