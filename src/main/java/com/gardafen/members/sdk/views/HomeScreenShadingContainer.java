/*
 * A FrameLayout that ignores every setLayerType call, so its layer type and layer paint cannot be
 * changed from outside.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Paint;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

public final class HomeScreenShadingContainer extends FrameLayout {

    public HomeScreenShadingContainer(Context context) {
        super(context);
    }

    @Override
    public void setLayerType(int layerType, @Nullable Paint paint) {
        // No-op
    }
}
