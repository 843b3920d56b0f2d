/*
 * Draws a vertical line on the screen's item container that links the first and last bullet views,
 * and varies its opacity during the pop transition. setupScreenWithData enables drawing on the
 * container and styles the paint, onPushTransitionStart records the bullets, and onStart installs
 * a full-strength draw action. On pop, onStartPopTransition finds the latest bullet animation
 * start, and onRefreshViewsInPopTransition swaps in a draw action whose intensity follows the
 * transition percent. Every draw action goes through drawStatusesLine, which measures the bullet
 * positions at draw time.
 */
package com.gardafen.members.sdk.controllers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.views.FormBullet;

import java.util.HashMap;

public final class CaseDetailsViewController extends BaseViewController {

    public static final String NAME = "CaseDetailsViewController";

    // --------------------------------------------------------------------
    // MEMBERS
    // --------------------------------------------------------------------
    private float bulletsSettledPointInPopTransition = 0f;
    /**
     * One paint is shared by every draw, and drawStatusesLine overwrites its alpha on each call.
     */
    private Paint linePaint = new Paint();

    /**
     * These stay null when the container has no bullets, and that end of the line then sits at y 0
     * plus any scroll offset.
     */
    private View firstBulletPoint = null;
    private View lastBulletPoint = null;

    /**
     * A scratch rect reused for the container and both bullets, so each getGlobalVisibleRect call
     * overwrites the previous values.
     */
    private Rect visibleRect = new Rect();

    // --------------------------------------------------------------------
    // OVERRIDES
    // --------------------------------------------------------------------

    @Override
    public void setupScreenWithData(Screen screen) {

        super.setupScreenWithData(screen);

        // Let the container draw the line
        screenItemsContainer.setWillNotDraw(false);

        linePaint.setColor(0xafbbc7);
        linePaint.setStyle(Paint.Style.STROKE);
        // The stroke is 2.5 density units wide, for example 5 pixels at density 2.
        linePaint.setStrokeWidth(mainAct.getResources().getDisplayMetrics().density * 2.5f);
        linePaint.setAntiAlias(true);
    }

    @Override
    public void onPushTransitionStart() {
        // Find the first and last bullets the line connects
        for (int i = 0 ; i < screenItemsContainer.getChildCount() ; i++) {

            View currentChild = screenItemsContainer.getChildAt(i);

            if (currentChild instanceof FormBullet) {

                // Only the first bullet found is kept here, while lastBulletPoint is overwritten
                // on every match and ends as the last one.
                if (firstBulletPoint == null) {
                    firstBulletPoint = currentChild;
                }

                lastBulletPoint = currentChild;
            }
        }
    }

    @Override
    public void onStartPopTransition() {
        for (int i = 0 ; i < screenItemsContainer.getChildCount() ; i++) {

            View child = screenItemsContainer.getChildAt(i);
            if (child instanceof FormBullet) {
                Object childTag = child.getTag();
                // Bullet tags holding a ViewTransition carry the percent at which that bullet
                // starts animating. The largest start found so far is kept.
                if (childTag instanceof NavigationController.ViewTransition) {
                    float childAnimStart = ((NavigationController.ViewTransition) childTag).start;
                    if (childAnimStart > bulletsSettledPointInPopTransition) {
                        bulletsSettledPointInPopTransition = childAnimStart;
                    }
                }
            }
        }
    }

    @Override
    public void onRefreshViewsInPopTransition(float currentPercent) {

        // Until every bullet has begun animating, the line is drawn fully transparent.
        if (currentPercent < bulletsSettledPointInPopTransition) {
            screenItemsContainer.drawableLinearLayoutAction = (Canvas canvas) -> {
                this.drawStatusesLine(canvas, 0.0f);
            };
        } else {
            // This maps the remaining range to an intensity. With a settled point of 40 and a
            // percent of 70, (100-70)/(100-40)=0.5, so the intensity is 0.5. At 100 the intensity
            // is 1.
            float lineFadeInPercent =
                    (100 - currentPercent) / (100  - bulletsSettledPointInPopTransition);
            screenItemsContainer.drawableLinearLayoutAction = (Canvas canvas) -> {
                this.drawStatusesLine(canvas, 1 - lineFadeInPercent);
            };
        }

        // Invalidating makes the container redraw with the new action.
        screenItemsContainer.invalidate();
    }

    private void drawStatusesLine(Canvas canvas, float intensity)     {

        // An intensity of 0.5 gives alpha round(127.5)=128.
        linePaint.setAlpha(Math.round(255 * intensity));

        // x location of line is half the bullet height plus the horizontal margin
        float lineXpos = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_form_bullet_height) / 2f
                + mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

        // Top edge of the container, used to convert bullet positions into container coordinates
        screenItemsContainer.getGlobalVisibleRect(visibleRect);
        // The top is copied here before the rect is reused for the bullets.
        float scrollEdge = visibleRect.top;

        // Start and end points
        float startY = 0f;
        if (firstBulletPoint != null) {
            firstBulletPoint.getGlobalVisibleRect(visibleRect);
            // The global bullet center minus the container top gives a container-relative y, for
            // example 350 - 200 = 150.
            startY =  visibleRect.centerY() - scrollEdge;
        }

        float endY = 0f;
        if (lastBulletPoint != null) {
            lastBulletPoint.getGlobalVisibleRect(visibleRect);
            endY = visibleRect.centerY() - scrollEdge;
        }

        if (rootScrollView != null) {
            // The scroll offset is added to both ends, so with scrollY 80 the start in the example
            // above becomes 230.
            startY = startY + rootScrollView.getScrollY();
            endY = endY + rootScrollView.getScrollY();
        }
        canvas.drawLine(lineXpos, startY, lineXpos, endY, linePaint);
    }

    @Override
    public void onStart(@NonNull ScreenActivityType screenActivityType,
                        @Nullable HashMap<ScreenTransitionDataKey, Object> metaData) {
        // Draw the line in screen animation
        screenItemsContainer.drawableLinearLayoutAction = (Canvas canvas) -> {
            // Full intensity, so the line is fully opaque when the screen starts.
            this.drawStatusesLine(canvas, 1.0f);
        };

        screenItemsContainer.invalidate();
    }
}
