package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that lets its controller draw behind the children, e.g. a line joining them.
 */
public class DrawableLinearLayout extends LinearLayout {

    public interface DrawableLinearLayoutAction {
        void onDraw(Canvas canvas);
    }

    /**
     * Run on each draw, before the children are drawn; replace it and invalidate to redraw.
     */
    public DrawableLinearLayoutAction drawableLinearLayoutAction;

    public DrawableLinearLayout(Context context) {
        super(context);
    }

    public DrawableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (drawableLinearLayoutAction != null) {
            drawableLinearLayoutAction.onDraw(canvas);
        }
        super.dispatchDraw(canvas);
    }
}
