/*
 * Builds a horizontally centred row of tappable tabs from the JSONObject under the field's
 * "field_data" key. Each entry in its "tabs" array becomes a vertical layout with an optional icon
 * above a title. Fixed-width spacer views separate the tabs when tab_spacing is nonzero, and a tap
 * opens the entry's url through the controller. Sizes from the JSON are in dp and are multiplied
 * by the display density. The bar takes part in the field-handler interface but holds no value:
 * getFieldValue returns null and the other overrides do nothing.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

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

public final class TabBar extends LinearLayout implements FieldValueHandler {
    public static String TYPE = "tabBar";
    private Field field;
    private Context context;
    private float density;
    /**
     * -1 means field_data was absent; once field_data is read, a missing key sets these to 0.
     */
    private int spacing = -1;
    private int labelTopSpacing = -1;
    /**
     * Either WRAP_CONTENT or a width in dp taken from tab_width.
     */
    private int tabWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
    private IFieldControllerActions controller;

    /**
     * Adds a new bar to the root at the given index. For a ConstraintLayout root, the field's
     * layout params are applied afterwards.
     */
    public static boolean create(Context context, ViewGroup rootView, Field field, int index, IFieldControllerActions controller) {
        TabBar tabBar = new TabBar(context, field, controller);
        UIFactory.Helpers.addToRootView(tabBar, rootView, index);
        if (rootView instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field);
        }
        return true;
    }

    public TabBar(Context context, Field field, IFieldControllerActions controller) {
        super(context);

        this.field = field;
        this.context = context;
        this.controller = controller;
        this.density = this.getResources().getDisplayMetrics().density;
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Field padding is in dp and becomes the bar's margins; field.topMargin is added to the
        // top without scaling.
        layoutParams.setMargins(Math.round(field.padding.left * density), Math.round(field.padding.top * density) + field.topMargin, Math.round(field.padding.right * density), Math.round(field.padding.bottom * density));
        this.setLayoutParams(layoutParams);
        this.setGravity(Gravity.CENTER_HORIZONTAL);

        Object data = field.data.get("field_data");
        // Without a JSONObject under field_data, the bar stays empty.
        if(data != null && data instanceof JSONObject) {
            JSONObject fieldData = (JSONObject)data;

            // optInt yields 0 for a missing key. That replaces the -1 defaults; a missing
            // tab_width keeps WRAP_CONTENT.
            this.tabWidth = fieldData.optInt("tab_width", LinearLayout.LayoutParams.WRAP_CONTENT);
            this.spacing = fieldData.optInt("tab_spacing");
            this.labelTopSpacing = fieldData.optInt("label_top_spacing");
            JSONArray tabs = fieldData.optJSONArray("tabs");
            if (tabs != null) {
                for (int i = 0; i < tabs.length(); i++) {
                    addTabView(tabs.optJSONObject(i));
                    // Spacers go only between tabs, none after the last one, and none when the
                    // spacing is 0.
                    if (spacing != 0 && i != tabs.length() - 1) {
                        addSpacerView();
                    }

                }
            }
        }
    }

    private void addSpacerView() {
        View spacer = new View(context);
        // Width comes from tab_spacing in dp; for example, 8 at density 2.0 gives 16 px. The
        // spacer fills the bar's height.
        LayoutParams layoutParams = new LayoutParams(Math.round(spacing * density), ViewGroup.LayoutParams.MATCH_PARENT);
        spacer.setLayoutParams(layoutParams);
        this.addView(spacer);
    }

    private void addTabView(final JSONObject tabData) {
        // A non-object entry in tabs arrives here as null and adds nothing.
        if (tabData == null) {
            return;
        }

        LinearLayout tab = new LinearLayout(context);
        tab.setOrientation(LinearLayout.VERTICAL);
        tab.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // WRAP_CONTENT passes through unchanged; any other width is in dp, so tab_width 80 at
        // density 2.0 gives 160 px.
        LayoutParams tabLayoutParams = new LayoutParams(tabWidth == LinearLayout.LayoutParams.WRAP_CONTENT ? tabWidth : Math.round(tabWidth * density), ViewGroup.LayoutParams.WRAP_CONTENT);
        tab.setLayoutParams(tabLayoutParams);
        tab.setBackgroundResource(R.drawable.gardafen_bg_general_focusable_rounded);
        this.addView(tab);

        TextView labelView = new TextView(context);

        LayoutParams labelLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The value is -1 only when no field_data was read. Otherwise a missing label_top_spacing
        // is 0 and sets a zero margin.
        if (labelTopSpacing != -1) {
            labelLayoutParams.topMargin = Math.round(labelTopSpacing * density);
        }
        labelView.setLayoutParams(labelLayoutParams);
        labelView.setGravity(Gravity.CENTER_HORIZONTAL);
        TDFont labelFont = TDFonts.tagLabelFont();
        // TDFieldOptionBold in the field params switches every tab label to the bold variant.
        if (field.params.contains("TDFieldOptionBold")) {
            TDFont.setFont(labelView, labelFont.inBold());
        } else {
            TDFont.setFont(labelView, labelFont);
        }
        labelView.setText(tabData.optString("title"));
        labelView.setTextColor(0xff21213b);
        // Line breaks in the title become spaces in what screen readers announce.
        labelView.setContentDescription(labelView.getText().toString().replace("\n", " "));
        Misc.defineViewAsButton(labelView);

        tab.addView(labelView);

        ImageView icon = new ImageView(context);
        setTabIconImage(icon, tabData.optString("icon"));
        // optInt yields 0 for a missing size, which leaves the icon at its default size.
        setTabIconSize(icon, tabData.optInt("icon_width"), tabData.optInt("icon_height"));
        setTabIconTint(icon, tabData.optString("icon_tint"));

        // Inserted at index 0 so the icon sits above the label, which was added first.
        tab.addView(icon, 0);

        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The url is read at tap time; a missing url passes an empty string.
                controller.openUrl(tabData.optString("url"));
            }
        });

    }

    private void setTabIconTint(ImageView icon, String icon_tint) {
        // optString gives an empty string for a missing icon_tint, which leaves the icon untinted.
        if (icon_tint.isEmpty()) {
            return;
        }
        icon.setColorFilter(ColorUtils.colorForColorString(context, icon_tint));
    }

    private void setTabIconSize(ImageView icon, int iconWidth, int iconHeight) {
        if (iconWidth == 0 || iconHeight == 0) {
            return;
        }
        LayoutParams iconLayoutParams = new LayoutParams(Math.round(iconWidth * density), Math.round(iconHeight * density));
        icon.setLayoutParams(iconLayoutParams);
    }

    private void setTabIconImage(ImageView icon, String resourceString) {
        int iconResourceId = Misc.getImageResourceId(context, resourceString);
        // A resource id of 0 means no drawable was found, so the ImageView stays empty.
        if (iconResourceId == 0) {
            return;
        }
        icon.setImageResource(iconResourceId);
    }

    @Override
    public Field getField() {
        return this.field;
    }

    @Override
    public void conditionalFieldAction() {
        return;
    }

    @Override
    public void setFieldValue(Object object) {
        return;
    }

    /**
     * The bar holds no value, adds no bottom margin and keeps its tabs as built on configuration
     * changes.
     */
    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public void onConfigurationChanged() {}
}
