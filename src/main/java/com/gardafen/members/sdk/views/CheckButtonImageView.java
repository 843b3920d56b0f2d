package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.ImageView;

/**
 * Check mark button of a FormCellWithCheck. The cell sets the image and the selected state; this
 * view reports itself as a checkbox whose checked state is that selected state.
 */
public class CheckButtonImageView extends ImageView {

    public CheckButtonImageView(Context context) {
        super(context);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(CheckBox.class.getName());
        info.setCheckable(true);
        info.setChecked(isSelected());
    }
}
