/*
 * Draws the activity's shared titleBarMask bitmap with a paint whose shader is built from a
 * separate source bitmap, at a fixed navigation bar height. setBitmap copies the source into a
 * clamped BitmapShader, and redraw moves that shader up by the current scroll offset and
 * invalidates. Both methods and onDraw do nothing until mainAct.titleBarMask and a source bitmap
 * are present, so setBitmap must come before redraw has any effect.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;

/**
 * TitleBarMaskingImageView - custom view for the title bar masking background
 */
public final class TitleBarMaskingImageView extends View {

    private Paint mPaint = new Paint();
    private Shader mTargetShader;  
    private Matrix mShaderMatrix = new Matrix();
    private Bitmap mSource;
    private MainActivity mainAct;

    public TitleBarMaskingImageView(MainActivity ctx)
    {
        super(ctx);

        this.mainAct = ctx;
        // Renders this view through a hardware layer.
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Keeps the width from the normal measure pass but forces the height to the navigation bar
        // height dimension.
        setMeasuredDimension(getMeasuredWidth(), getResources().getDimensionPixelSize(R.dimen.gardafen_navigation_bar_height));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (mainAct.titleBarMask != null && mSource != null) {
            canvas.drawBitmap(mainAct.titleBarMask, 0.0f, 0.0f, mPaint);
        }
    }

    // region public methods

    /**
     * setBitmap
     *
     * @param bmp   -   Bitmap with which to shade the mask
     */
    public void setBitmap(Bitmap bmp)
    {
        if (bmp == null) return;

        mSource = bmp;

        // CREATE THE TARGET SHADER TO SHADE MASK WITH 
        Bitmap targetBitmap = Bitmap.createBitmap(bmp);
        // CLAMP repeats the edge pixels wherever the shifted shader reaches past the bitmap's
        // bounds.
        mTargetShader = new BitmapShader(targetBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        mPaint.setShader(mTargetShader);

        invalidate();
    }

    public void redraw(final int scrollY)
    {
        if (mainAct.titleBarMask == null || mSource == null) return;

        // SHIFT TARGET SHADER
        mShaderMatrix.setTranslate(0, -scrollY);
        // setTranslate replaces the previous matrix instead of adding to it, so each call
        // positions the shader absolutely; for example, scrollY 120 moves the image up 120 px.
        mTargetShader.setLocalMatrix(mShaderMatrix);

        // The shader is set on the paint again after its local matrix changes.
        mPaint.setShader(mTargetShader);

        invalidate();
    }

    // endregion

}
