/*
 * Draws a row of dots, one per page. Each dot's colour is blended from grey toward activeColor by
 * its entry in statuses, which runs from 0 to 1. Paging code pushes new statuses through
 * onPageScrolled. setPagesCount resets the array, with only the first page fully active.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.ColorUtils;

public final class PageIndicatorView extends View {

    private int pagesCount = 1;
    private int dotSize;
    private int dotSpace;
    private int passiveColor = 0xFFBEBEBE;
    private int activeColor;
    private Paint fillPaint = new Paint();
    private float donutRadius;
    float [] statuses;


    public PageIndicatorView(Context context) {
        super(context);
        init(context);
    }

    /**
     * onDraw reads statuses[i] for every page, so the array must hold at least pagesCount entries.
     */
    public void setPagesCount(int pagesCount) {
        this.pagesCount = pagesCount;
        statuses = new float[pagesCount];
        if (pagesCount > 0) {
            statuses[0] = 1f;
        }
    }

    private void init(Context context) {
        dotSize = context.getResources().getDimensionPixelSize(R.dimen.gardafen_page_indicator_dot_size);
        dotSpace = context.getResources().getDimensionPixelSize(R.dimen.gardafen_page_indicator_dot_space);
        activeColor = context.getResources().getColor(R.color.lightBlueColor);
        donutRadius = (float)dotSize/2f;
        fillPaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured size overrides whatever super chose. Three 8 px dots with 6 px spacing give
        // a width of 3·8+2·6 = 36 and a height of one dot.
        int width = pagesCount*dotSize+(pagesCount-1)*dotSpace;
        setMeasuredDimension(width, dotSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i=0; i<pagesCount; ++i) {
            int step = dotSize+dotSpace;
            int color = ColorUtils.blendColor(passiveColor, activeColor, statuses[i]);
            fillPaint.setColor(color);
            // Dot centres are spaced step apart, starting half a dot in. With the sizes above, dot
            // 2 is centred at 2·14+4 = 32.
            canvas.drawCircle((float)step*i+dotSize/2f, dotSize/2f, donutRadius, fillPaint);
        }
    }

    /**
     * The array is stored as given, so later writes by the caller show up on the next draw.
     */
    public void onPageScrolled(float [] statuses) {
        this.statuses = statuses;
        invalidate();
    }

    public void setDotColor(int color) {
        this.activeColor = color;
        invalidate();
    }

}
