/*
 * Builds a round touch button from three stacked, centred images: a translucent shadow filling the
 * whole view, a white circle tinted with the button colour, and a caller-supplied icon. Touches
 * recolour the circle between the pressed and normal colours and fire the click listener on
 * release.
 */
package com.gardafen.members.sdk.internal;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.ColorInt;

import com.gardafen.members.sdk.R;

public final class ShadowedCircleButton extends FrameLayout {
    @ColorInt
    private int buttonColor = Color.TRANSPARENT;
    @ColorInt
    private int pressedColor = Color.LTGRAY;
    private ImageView circle;
    public ImageView icon;

    public ShadowedCircleButton(Context context, int imageResourceId) {
        super(context);
        // The view is 100dp square and the circle 50dp, so at density 2 they are 200 and 100
        // pixels.
        int circleSizeInPixels = getButtonSize(context);

        int iconSizeInPixels = Math.round(50f * context.getResources().getDisplayMetrics().density);
        setLayoutParams(new ViewGroup.LayoutParams(circleSizeInPixels, circleSizeInPixels));

        ImageView shadowView;
        shadowView = new ImageView(context);
        shadowView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        shadowView.setImageResource(R.drawable.icn_shadow_100);
        shadowView.setAlpha(0.315f);
        addView(shadowView);

        circle = new ImageView(context);
        FrameLayout.LayoutParams circleLayoutParams = new FrameLayout.LayoutParams(iconSizeInPixels, iconSizeInPixels);
        circleLayoutParams.gravity = Gravity.CENTER;
        circle.setLayoutParams(circleLayoutParams);
        circle.setImageResource(R.drawable.gardafen_circle_white);
        addView(circle);

        icon = new ImageView(context);
        FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        imageLayoutParams.gravity = Gravity.CENTER;
        icon.setLayoutParams(imageLayoutParams);
        icon.setImageResource(imageResourceId);
        addView(icon);
    }

    public void setButtonColor(@ColorInt int color) {
        this.buttonColor = color;
        circle.setColorFilter(color);
    }

    public void setPressedColor(@ColorInt int color) {
        // Only stored here; it shows on the next down or move event.
        this.pressedColor = color;
    }

    public static int getButtonSize(Context context) {
        return Math.round(100f * context.getResources().getDisplayMetrics().density);
    }

    public void setIconTint(@ColorInt int color) {
        icon.setColorFilter(color);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down and move show the pressed colour; every other action, including cancel, restores
        // the button colour.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            circle.setColorFilter(pressedColor);
        } else {
            circle.setColorFilter(buttonColor);
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The click fires on each up, even when the finger has moved off the view.
            callOnClick();
            circle.setColorFilter(buttonColor);
        }
        // Consuming every event keeps the later move and up events coming to this view.
        return true;
    }
}
