package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gardafen.members.sdk.R;

/**
 * Title bar background made from the bottom strip of a ScreenBackgroundImageView, blurred more at
 * higher levels: the strip is drawn at 1/(level + 1) of its size and scaled back up. A companion
 * ImageView gets the same blurred strip.
 */
public class BlurredTitleBarView extends BitmapTextureView {

    private static final int MAX_BLUR_LEVEL = 5;

    private final int stripHeight;
    private ScreenBackgroundImageView source;
    private ImageView companionImageView;
    private int blurLevel;

    public BlurredTitleBarView(Context context) {
        super(context);
        stripHeight = getResources().getDimensionPixelSize(R.dimen.gardafen_title_bar_blur_start_margin);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, stripHeight));
    }

    public void setSource(ScreenBackgroundImageView source) {
        this.source = source;
        source.setTarget(this);
        requestSourceDrawing();
    }

    public void setCompanionImageView(ImageView companionImageView) {
        this.companionImageView = companionImageView;
    }

    public int getMaxBlurLevel() {
        return MAX_BLUR_LEVEL;
    }

    public void setBlurLevel(int level) {
        level = Math.max(0, Math.min(MAX_BLUR_LEVEL, level));
        if (level != blurLevel) {
            blurLevel = level;
            requestSourceDrawing();
        }
    }

    /**
     * The source draws its strip only when asked through needsRedraw.
     */
    private void requestSourceDrawing() {
        if (source != null) {
            source.needsRedraw = true;
            source.invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        requestSourceDrawing();
    }

    /**
     * Null until this view has a width; the source then tries again on its next draw.
     */
    public Canvas onDrawViewBegin() {
        Canvas canvas = beginDrawing(getWidth(), stripHeight);
        if (canvas != null) {
            float scale = 1f / (blurLevel + 1);
            canvas.scale(scale, scale);
        }
        return canvas;
    }

    public void onDrawViewEnd() {
        int drawnWidth = Math.max(1, getWidth() / (blurLevel + 1));
        int drawnHeight = Math.max(1, stripHeight / (blurLevel + 1));
        if (companionImageView != null) {
            companionImageView.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, drawnWidth, drawnHeight));
        }
        endDrawing(drawnWidth, drawnHeight);
    }
}
