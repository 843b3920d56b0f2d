/*
 * Draws the layout as usual and, when a redraw has been requested through the attached
 * ContentDrawEvents, draws it a second time into the canvas that object supplies, scaled and on
 * white. The listener installed by setContentRendererView sets needsRedraw on the UI thread and
 * invalidates, and draw clears the flag, so each request yields at most one extra copy.
 */
package com.gardafen.members.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that renders ContentDrawEvents views
 */
public final class ContentRelativeLayout extends RelativeLayout {
    private ContentDrawEvents contentDrawEvents;
    private Activity activity;
    /**
     * Set only from the posted runnable and cleared in draw, so it marks one pending capture.
     */
    public boolean needsRedraw;

    public ContentRelativeLayout(Context context) {
        super(context);
        // ViewGroups skip draw() by default; turning that off lets the override below run.
        setWillNotDraw(false);
    }

    public ContentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public ContentRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (activity != null && needsRedraw && contentDrawEvents != null && !contentDrawEvents.isFinished()) {
            Canvas c = this.contentDrawEvents.onDrawViewBegin();
            if (c != null) {
                // Ratio of target height to screen height, divided by getScaleDown; a 540-pixel
                // target, a 1080-pixel screen and a scale-down of 1 give 0.5.
                float scaledDown = (c.getHeight() / (float) canvas.getHeight() / this.contentDrawEvents.getScaleDown());
                if (scaledDown != 1.0f) {
                    c.scale(scaledDown, scaledDown);
                }
                // Fills the target with white first, since the layout may leave parts of it
                // transparent.
                c.drawColor(Color.WHITE);
                super.draw(c);
                // With the 0.5 ratio, a 1080 by 1920 screen reports ceil(540) by ceil(960),
                // rounding up so no partial pixel is cut off.
                this.contentDrawEvents.onDrawViewEnd((int) Math.ceil(canvas.getWidth() * scaledDown),
                        (int) Math.ceil(canvas.getHeight() * scaledDown));
            }
            // Cleared even when no target canvas was returned, so a failed capture is not retried
            // until the next reDraw.
            needsRedraw = false;
        }
    }

    /**
     * The ContentDrawEvents to associate with this view.
     *
     * @param contentRenderer the ContentDrawEvents to associate with this view
     * @param activity        the activity that uses this view.
     */
    public void setContentRendererView(ContentDrawEvents contentRenderer, Activity activity) {
        this.contentDrawEvents = contentRenderer;
        this.activity = activity;
        this.contentDrawEvents.setOnTextureViewReadyListener(new ContentDrawEvents.OnTextureViewReadyListener() {
            @Override
            public void reDraw() {
                // With no handler the request is dropped rather than run off the UI thread.
                if (getHandler() != null) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            needsRedraw = true;
                            invalidate();
                        }
                    });
                }
            }
        });
    }
}
