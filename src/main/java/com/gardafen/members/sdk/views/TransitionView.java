package com.gardafen.members.sdk.views;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.utils.ContentDrawEvents;
import com.gardafen.members.sdk.utils.extensions.ContextUtils;

/**
 * GL transition into the PIN prompt: it takes the place of the PIN screen logo and fades it out
 * over PIN_SCREEN_ANIM_DURATION, then brings the prompt in front of the blocking background and
 * lets MainActivity reveal it. It needs no copy of the prompt content, so it never offers a canvas
 * to the content layout.
 */
public class TransitionView extends BitmapTextureView implements ContentDrawEvents {

    private final MainActivity mainActivity;
    private final String logoResourceName;
    private long startNanos;
    private volatile boolean done;

    public TransitionView(MainActivity mainActivity, String logoResourceName) {
        super(mainActivity);
        this.mainActivity = mainActivity;
        this.logoResourceName = logoResourceName;
    }

    /**
     * Draws the logo where the PIN screen's logo view shows it, fitted into that view's bounds.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ImageView logo = mainActivity.pinScreenGardafenLogo;
        int id = ContextUtils.getDrawableIdByName(getContext(), logoResourceName);
        Drawable drawable = id != 0 ? getResources().getDrawable(id) : logo.getDrawable();
        Canvas canvas = beginDrawing(w, h);
        if (canvas == null || drawable == null) {
            return;
        }
        int left = logo.getLeft(), top = logo.getTop(), lw = logo.getWidth(), lh = logo.getHeight();
        float scale = Math.min(lw / (float) Math.max(1, drawable.getIntrinsicWidth()), lh / (float) Math.max(1, drawable.getIntrinsicHeight()));
        int dw = drawable.getIntrinsicWidth() > 0 ? Math.round(drawable.getIntrinsicWidth() * scale) : lw;
        int dh = drawable.getIntrinsicHeight() > 0 ? Math.round(drawable.getIntrinsicHeight() * scale) : lh;
        drawable.setBounds(left + (lw - dw) / 2, top + (lh - dh) / 2, left + (lw + dw) / 2, top + (lh + dh) / 2);
        drawable.draw(canvas);
        endDrawing(w, h);
    }

    /**
     * The fade starts with the first frame that shows the logo copy; the logo view hides then.
     * At the end the UI thread hands over to the prompt reveal.
     */
    @Override
    protected float textureAlpha() {
        if (startNanos == 0) {
            startNanos = System.nanoTime();
            post(() -> mainActivity.pinScreenGardafenLogo.setVisibility(View.INVISIBLE));
        }
        float progress = (System.nanoTime() - startNanos) / 1e6f / MainActivity.PIN_SCREEN_ANIM_DURATION;
        if (progress >= 1f && !done) {
            done = true;
            post(() -> {
                mainActivity.pinScreenGardafenLogo.setVisibility(View.GONE);
                mainActivity.pinScreenPlaceholder.bringToFront();
                mainActivity.removeTransitionView();
                mainActivity.pinPromptRevealAnimation();
            });
        }
        return Math.max(0f, 1f - progress);
    }

    @Override
    public Canvas onDrawViewBegin() {
        return null;
    }

    @Override
    public float getScaleDown() {
        return 1f;
    }

    @Override
    public void onDrawViewEnd(int width, int height) {
    }

    @Override
    public void setOnTextureViewReadyListener(OnTextureViewReadyListener listener) {
    }
}
