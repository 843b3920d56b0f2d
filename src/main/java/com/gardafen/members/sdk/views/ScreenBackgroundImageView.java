/*
 * Shows an image centre-cropped to the parent's full height and, on request, also renders itself
 * into a BlurredTitleBarView's canvas. A caller sets the target with setTarget and sets
 * needsRedraw. The next onDraw then draws this view, shifted up, between the target's
 * onDrawViewBegin and onDrawViewEnd, and clears the flag.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gardafen.members.sdk.R;

public final class ScreenBackgroundImageView extends FrameLayout
{
	private BlurredTitleBarView blurredTitleBarView;

	private ImageView imageView;

	public boolean needsRedraw;

	public boolean doNotSetSize;

	public ScreenBackgroundImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// FrameLayout skips onDraw by default; without this the blur rendering in onDraw would
		// never run.
		setWillNotDraw(false);

		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		this.addView(imageView);
	}

	public void setImageResource(int res)
	{
		imageView.setImageResource(res);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The height comes from the parent's measured height, not from the spec, so the parent
		// must already be measured.
		int height = ((View)getParent()).getMeasuredHeight();
		setMeasuredDimension(getMeasuredWidth(), height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The single image child always covers the whole view; the edges passed in are ignored.
		imageView.layout(0, 0, getMeasuredWidth(),  getMeasuredHeight());
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (!needsRedraw)
			return;

		if (blurredTitleBarView == null || blurredTitleBarView.isFinished())
			return;

		canvas = blurredTitleBarView.onDrawViewBegin();
		if(canvas == null) return;
		// The flag is cleared before draw(canvas) because draw calls onDraw again; the cleared
		// flag makes that nested call return early instead of recursing.
		needsRedraw = false;
		// Shifts content up so the strip starting the margin above the bottom lands at the top of
		// the blur canvas; e.g. height 800 and margin 100 translate by -700.
		canvas.translate(0, -(getHeight() - this.getResources().getDimensionPixelSize(R.dimen.gardafen_title_bar_blur_start_margin)));

		draw(canvas);

		blurredTitleBarView.onDrawViewEnd();
	}

	public void setTarget(BlurredTitleBarView blurredTitleBarView)
	{
		this.blurredTitleBarView = blurredTitleBarView;
	}

	public void setColorFilter(int tc)
	{
		this.imageView.setColorFilter(tc);
	}
}
