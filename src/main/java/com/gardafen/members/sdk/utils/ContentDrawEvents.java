package com.gardafen.members.sdk.utils;

import android.graphics.Canvas;

/**
 * A renderer that a ContentRelativeLayout draws a scaled copy of its content into.
 */
public interface ContentDrawEvents {

    /** Asked by the renderer when it wants the layout's content drawn again. */
    interface OnTextureViewReadyListener {
        void reDraw();
    }

    boolean isFinished();

    /** The canvas to draw the copy into, or null when the renderer has none ready. */
    Canvas onDrawViewBegin();

    float getScaleDown();

    /** Called after drawing into the canvas, with the size of the drawn content. */
    void onDrawViewEnd(int width, int height);

    void setOnTextureViewReadyListener(OnTextureViewReadyListener listener);
}
