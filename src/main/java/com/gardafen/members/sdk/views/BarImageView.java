/*
 * Image view for a bar field. Each time its measured height changes, it shifts its parent
 * LinearLayout up by half the amount the image is taller than the bar field height dimension. It
 * then shifts it back down by the field's top padding converted to pixels.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;

public final class BarImageView extends ImageView {

    /**
     * Holds the last measured height and starts at 0, so the first non-zero measurement triggers
     * the margin update.
     */
    private int height; // actual height
    private Field field;

    public BarImageView(Context context, Field field) {
        super(context);

        this.field = field;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (this.getMeasuredHeight() != this.height) {
            this.height = this.getMeasuredHeight();

            ViewParent parent = getParent();

            if (parent != null && parent instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) parent;

                if (layout.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    // Get layout margins & apply changes
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
                    // Example: height 60px, bar height 40px, padding.top 4 and density 2 give
                    // -round(10) + round(8) = -2.
                    layoutParams.topMargin = -Math.round((this.height - getResources().getDimension(R.dimen.gardafen_bar_field_height)) / 2)
                            + Math.round(field.padding.top * getResources().getDisplayMetrics().density);
                }
            }
        }
    }
}
