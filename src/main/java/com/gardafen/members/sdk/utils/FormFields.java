package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.extensions.ContextUtils;

/**
 * Layout helpers for field views.
 */
public final class FormFields {

    private FormFields() {
    }

    /** Top margin of a field added at the end of root: none for the first field. */
    public static int getFieldTopMargin(ViewGroup root) {
        return getFieldTopMargin(root, root.getChildCount());
    }

    /** Top margin of a field placed at position in root: none for the first field. */
    public static int getFieldTopMargin(ViewGroup root, int position) {
        if (position == 0 || root.getChildCount() == 0) {
            return 0;
        }
        return root.getResources().getDimensionPixelSize(R.dimen.gardafen_field_vertical_margin);
    }

    /** The image named by the field for a bar field, or null when there is no such drawable. */
    public static ImageView getBarImageViewForResourceName(Context context, Field field) {
        ImageView imageView = getImageViewForResourceName(context, field.image);
        if (imageView != null) {
            ((LinearLayout.LayoutParams) imageView.getLayoutParams()).gravity = android.view.Gravity.CENTER_VERTICAL;
        }
        return imageView;
    }

    /** An ImageView with LinearLayout params showing the named drawable, or null when none. */
    public static ImageView getImageViewForResourceName(Context context, String resourceName) {
        if (resourceName == null || resourceName.isEmpty()) {
            return null;
        }
        int resId = ContextUtils.getDrawableIdByName(context, resourceName);
        if (resId == 0) {
            return null;
        }
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return imageView;
    }
}
