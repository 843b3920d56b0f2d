package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.extensions.ContextUtils;

/**
 * Image field that shows the bundled drawable named by field.image at its own size, e.g. an icon
 * inside a container. It holds no value.
 */
public final class TDImage extends ImageView {
    public static String TYPE = "image";

    public static boolean create(Context context, ViewGroup rootView, Field field, int index) {
        TDImage view = new TDImage(context, field);
        UIFactory.Helpers.addToRootView(view, rootView, index);
        UIFactory.Helpers.applyFieldLayoutParams(context, field);
        return true;
    }

    public TDImage(Context context, Field field) {
        super(context);
        field.view = this;
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
        // An id of 0 means no drawable of that name, and the image stays empty.
        int drawableId = ContextUtils.getDrawableIdByName(context, field.image);
        if (drawableId != 0) {
            setImageResource(drawableId);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        setLayoutParams(params);
    }
}
