package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.gardafen.members.sdk.utils.ContentDrawEvents;

/**
 * Background of the side menu: a soft copy of the screen content, drawn by the content layout at
 * a quarter of its size and scaled back up.
 */
public class MenuBackgroundView extends BitmapTextureView implements ContentDrawEvents {

    private static final float SCALE_DOWN = 4f;

    private OnTextureViewReadyListener onTextureViewReadyListener;

    public MenuBackgroundView(Context context, AttributeSet attrs) {
        super(context);
        // GLTextureView takes no attributes, so the id the layout gives is set here.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.id});
        setId(a.getResourceId(0, View.NO_ID));
        a.recycle();
    }

    @Override
    public Canvas onDrawViewBegin() {
        return beginDrawing(getWidth(), getHeight());
    }

    @Override
    public float getScaleDown() {
        return SCALE_DOWN;
    }

    @Override
    public void onDrawViewEnd(int width, int height) {
        endDrawing(width, height);
    }

    /**
     * The content is asked for a copy now and again once the GL surface is ready.
     */
    @Override
    public void setOnTextureViewReadyListener(OnTextureViewReadyListener listener) {
        onTextureViewReadyListener = listener;
        listener.reDraw();
    }

    @Override
    protected void prepareGL() {
        super.prepareGL();
        if (onTextureViewReadyListener != null) {
            onTextureViewReadyListener.reDraw();
        }
    }
}
