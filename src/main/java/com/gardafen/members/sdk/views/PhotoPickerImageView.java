/*
 * Provides a square tile for adding a photo, placed in a LinearLayout row. It shows an add-photo
 * icon on a solid background until setImageBitmap supplies a cropped photo, and resetPreviewPhoto
 * returns it to the icon. Touch and focus highlight it: before a photo the background changes
 * colour, and after a photo a translucent white filter covers the image. The localized content
 * description switches between the add and edit wordings to match.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.ColorUtils;

public final class PhotoPickerImageView extends ImageView {

    int color;
    int highlightColor;
    boolean previewImageSet;

    public PhotoPickerImageView(Context context, boolean spaceFromLeft, int color) {
        super(context);
        // Width 0 with weight 1 shares the row equally among weighted siblings. The 200 px height
        // is replaced in onMeasure. When spaceFromLeft is true, a 20 dp margin goes on the right
        // side.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 200);
        layoutParams.weight = 1;
        if (spaceFromLeft) {
            int margin = Math.round(20*getResources().getDisplayMetrics().density);
            layoutParams.rightMargin = margin;
        }
        setLayoutParams(layoutParams);
        this.color = color;
        this.highlightColor = ColorUtils.getHighlightColor(color);
        setBackgroundColor(color);
        resetPreviewPhoto();
        setContentDescription(ApiInstance.activityHelper.getLocalizedString("Add Photo Button.") + " " +
                ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
        // setDefaultFocusHighlightEnabled exists only from API 26. It turns off the system focus
        // highlight, because highlight() draws this view's own.
        if (Build.VERSION.SDK_INT >= 26) {
            this.setDefaultFocusHighlightEnabled(false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height is forced to equal the measured width, so the tile is always square.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The highlight stays on during a press or move and turns off on up or cancel, unless the
        // view still has focus.
        boolean highlight = event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE;
        highlight(isFocused() || highlight);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        highlight(gainFocus);
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        setScaleType(ScaleType.CENTER_CROP);
        super.setImageBitmap(bm);
        previewImageSet = true;
        setContentDescription(ApiInstance.activityHelper.getLocalizedString("Add Photo Button, populated.") + " " +
                ApiInstance.activityHelper.getLocalizedString("Double tap to edit."));
    }

    public void resetPreviewPhoto() {
        setImageResource(R.drawable.icn_add_photo_white);
        setScaleType(ScaleType.CENTER_INSIDE);
        previewImageSet = false;
        setContentDescription(ApiInstance.activityHelper.getLocalizedString("Add Photo Button.") + " " +
                ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
    }

    public boolean isPreviewImageSet() {
        return previewImageSet;
    }

    private void highlight(boolean isHighlighted) {
        if (previewImageSet) {
            if (isHighlighted) {
                // 0x50FFFFFF is white at about 31% opacity. 0xFFFFFF has zero alpha, so with the
                // default SRC_ATOP mode the image shows unchanged.
                setColorFilter(0x50FFFFFF);
            } else {
                setColorFilter(0xFFFFFF);
            }
        } else {
            if (isHighlighted) {
                setBackgroundColor(highlightColor);
            } else {
                setBackgroundColor(color);
            }
        }
    }
}
