/*
 * Turns vertical drags over its content into a pull gesture. onInterceptTouchEvent decides when a
 * drag becomes a pull. onTouchEvent grows the spinner with the distance and, on release, either
 * starts a refresh or cancels the spinner. refreshEnabled starts false, so setRefreshEnabled(true)
 * must be called before any pull is taken. startY and pulling are the state the two touch methods
 * share.
 */
package com.gardafen.members.sdk.views.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Pull-to-refresh container of a screen. It wraps the screen's scroll view; pulling down while
 * that view is at its top grows a TDRefreshSpinner, and releasing past the trigger distance
 * starts the refresh and tells the listener. The controller ends it with setRefreshing(false).
 */
public final class TDSwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /** Spinner radius and the pull that triggers a refresh, in dp. */
    private static final float SPINNER_RADIUS = 20f;
    private static final float TRIGGER_DISTANCE = 80f;

    private final TDRefreshSpinner spinner;
    private final float triggerDistance;
    private final int touchSlop;
    private OnRefreshListener listener;
    private boolean refreshEnabled;
    private boolean refreshing;
    private boolean pulling;
    private float startY;

    public TDSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public TDSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Both lengths become pixels once: at density 2 the trigger is 160 px, and the spinner is
        // 80 px wide with a 40 px top margin.
        triggerDistance = TRIGGER_DISTANCE * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        spinner = new TDRefreshSpinner(context, SPINNER_RADIUS);
        int size = Math.round(SPINNER_RADIUS * 2 * density);
        LayoutParams params = new LayoutParams(size, size, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        params.topMargin = size / 2;
        spinner.setLayoutParams(params);
        spinner.setVisibility(GONE);
        addView(spinner);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // The spinner stays above the content inflated after it.
        if (child != spinner) spinner.bringToFront();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        // A call with the current state does nothing, so the spinner is not restarted during a
        // refresh.
        if (this.refreshing == refreshing) return;
        this.refreshing = refreshing;
        if (refreshing) {
            spinner.setVisibility(VISIBLE);
            spinner.setSpinnerProgress(1f);
            spinner.start();
        } else {
            spinner.stop();
            spinner.cancel();
        }
    }

    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }

    public ViewGroup.MarginLayoutParams getMarginLayoutParams() {
        return (ViewGroup.MarginLayoutParams) getLayoutParams();
    }

    public void setMarginLayoutParams(ViewGroup.MarginLayoutParams params) {
        setLayoutParams(params);
    }

    /** For screens with a dark background. */
    public void setBackgroundDark() {
        spinner.setBackgroundDark();
    }

    private boolean canContentScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Any child other than the spinner that can still scroll up keeps the drag as a scroll
            // of the content.
            if (child != spinner && child.canScrollVertically(-1)) return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While disabled or refreshing, every touch goes to the content.
        if (!refreshEnabled || refreshing) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = event.getY();
            pulling = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && !canContentScrollUp() && event.getY() - startY > touchSlop) {
            // A drag becomes a pull only when the content is at its top and the finger has moved
            // down more than the touch slop since ACTION_DOWN; upward moves never count.
            pulling = true;
        }
        // Returning true takes the gesture from the child, which receives ACTION_CANCEL, and later
        // events of the gesture go to onTouchEvent.
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pulling) return super.onTouchEvent(event);
        // Moving back above the start point clamps the distance to 0 rather than giving negative
        // progress.
        float distance = Math.max(0f, event.getY() - startY);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                spinner.setVisibility(VISIBLE);
                // Progress is distance over the trigger distance and goes past 1 beyond the
                // trigger; 120 px of a 160 px trigger gives 0.75.
                spinner.setSpinnerProgress(distance / triggerDistance);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                // A cancelled gesture never refreshes, even past the trigger; only a release at or
                // beyond triggerDistance does.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && distance >= triggerDistance) {
                    setRefreshing(true);
                    if (listener != null) listener.onRefresh();
                } else {
                    spinner.cancel();
                }
                break;
            default:
                break;
        }
        return true;
    }
}
