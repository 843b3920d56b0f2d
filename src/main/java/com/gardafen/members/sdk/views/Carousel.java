/*
 * A horizontal pager that keeps at most three page views attached at once: view2 is the visible
 * page at translation 0, view3 sits one width to the right and view1 one width to the left. Touch
 * moves set dragDistance, and dragPages adds it to each slot's rest position. On release,
 * releaseTouch picks a backward, forward or in-place justify animation from the fling velocity or
 * from whether the drag passed half the width, and the post*ScrollTasks methods then rotate the
 * three slots, update currentPage and attach the next neighbour. onLayout rebuilds everything
 * whenever the width changes, and an optional Handler-driven auto-scroll replays a forward drag
 * after a delay.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.gardafen.members.sdk.utils.TouchEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Carousel extends FrameLayout implements TouchEvent.TouchEventHandler {

    /**
     * Every page from the provider, in order and already measured; only the up to three pages held
     * in view1, view2 and view3 are attached as children.
     */
    protected List<View> pages = new ArrayList<>();
    /**
     * Width from the last layout, 0 before the first one; any change to it makes onLayout rebuild
     * all pages.
     */
    private int width;
    /**
     * Height of the tallest measured page; onLayout resets it to 0 before a rebuild.
     */
    protected int height;
    private Handler autoscrollHandler;
    private Runnable autoscrollHandlerRunnable;

    private float halfWidth;
    /**
     * Index in pages of the page shown in view2.
     */
    private int currentPage;
    @Nullable private CustomCarouselBase.OnPageSwitchedListener onPageSwitchedListener;

    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; the end of an auto-scroll animation
     * checks it to avoid rotating pages under a finger.
     */
    boolean isDragging;
    private float startPos;
    /**
     * Last non-null velocity from TouchEvent.calculateGestureVelocity; releaseTouch treats values
     * above 80 as a fling to the right (backward) and below -80 as a fling to the left (forward).
     */
    private float velocity;

    /**
     * The three slots are left neighbour, visible page and right neighbour; any of them can be
     * null at the edges or when there are fewer than three pages.
     */
    private View view1;
    /**
     * Each InitPos is the slot's translation at rest, to which dragDistance is added while
     * dragging.
     */
    private float view1InitPos;
    private View view2;
    private float view2InitPos;
    private View view3;
    private float view3InitPos;

    private CustomCarouselBase.OnScrollListener onScrollListener;
    private CustomCarouselBase.OnPositionChangedListener onPositionChangedListener;
    private CarouselPagesProvider pagesProvider;

    /**
     * Length of the settle animations in milliseconds.
     */
    private static final int PAGE_JUSTIFY_DURATION = 100;
    /**
     * Milliseconds between a scheduling call and the next auto-scroll.
     */
    private static final int AUTOSCROLL_INIT_DELAY = 5000;

    /**
     * Current horizontal offset of the pages in pixels; negative means dragged left, toward the
     * next page.
     */
    private float dragDistance;
    /**
     * Non-null while a settle animation runs; onTouchEvent ignores touches until it is cleared
     * again.
     */
    private ValueAnimator justifyAnim;
    private ValueAnimator autoScrollAnim;
    private boolean isAutoScroll;
    private boolean isInfiniteScrolling;
    private PageIndicatorView pageIndicatorView;
    private float density;

    private Activity activity;
    private LinkedList<TouchEvent> touchEvents = new LinkedList<>();
    /**
     * When true, a drag past a non-wrapping edge follows calcResistance; when false, that drag is
     * held at 0.
     */
    boolean hasResistance = true;

    public Carousel(Activity activity, boolean infiniteScrolling, boolean autoScroll, CarouselPagesProvider pageProvider) {
        super(activity);

        pagesProvider = pageProvider;
        density = getResources().getDisplayMetrics().density;
        autoscrollHandler = new Handler();
        this.activity = activity;
        this.isInfiniteScrolling = infiniteScrolling;
        this.isAutoScroll = autoScroll;

        // Auto-scroll always moves forward, so wrapping is forced on to give the last page a
        // successor.
        if (autoScroll) {
            this.isInfiniteScrolling = true;
        }
    }

    /**
     * Animates dragDistance from 0 to -width over 500 ms through dragPages, the same path a
     * leftward finger drag takes. On end, unless a drag has started, postForwardScrollTasks
     * rotates the slots and the next cycle is scheduled.
     */
    private void runAutoScrollAnim() {
        // The scroll listener is one-shot: it fires on the first scroll, by hand or automatic, and
        // is then cleared.
        if (onScrollListener != null) {
            onScrollListener.onScroll();
            onScrollListener = null;
        }

        autoScrollAnim = ValueAnimator.ofFloat(0, -width);
        autoScrollAnim.setDuration(500);
        autoScrollAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                dragDistance = (float)animation.getAnimatedValue();
                dragPages();
            }
        });
        autoScrollAnim.start();
        autoScrollAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                autoScrollAnim = null;

                if (!isDragging) {
                    postForwardScrollTasks();
                    scheduleAutoScrollAnim();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * With fewer than two pages there is nothing to scroll to. The old runnable is removed before
     * the new one is posted, so at most one auto-scroll is pending.
     */
    private void scheduleAutoScrollAnim() {
        if (pages.size() < 2) {
            return;
        }

        autoscrollHandler.removeCallbacks(autoscrollHandlerRunnable);
        autoscrollHandlerRunnable = new Runnable() {
            @Override
            public void run() {
                runAutoScrollAnim();
            }
        };
        autoscrollHandler.postDelayed(autoscrollHandlerRunnable, AUTOSCROLL_INIT_DELAY);
    }

    /**
     * Measures each provider page at the current width and adds it to pages; the container height
     * is then set to the tallest page.
     */
    private void createPages() {
        for(View view : pagesProvider.getPages()){
            measurePage(view);
            view.setLayerType(LAYER_TYPE_HARDWARE, null);
            pages.add(view);
        }
        setLayoutParams();
    }

    protected void setLayoutParams() {
        // Posting defers the change of layout params until after the layout pass that called
        // createPages.
        getHandler().post(() -> setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)));
    }

    /**
     * Measures at exactly the carousel width with an unbounded height and keeps the maximum; for
     * example, pages 200, 340 and 280 px tall leave height at 340.
     */
    protected void measurePage(View view) {
        view.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        if (view.getMeasuredHeight() > this.height) {
            this.height = view.getMeasuredHeight();
        }
    }

    /**
     * Page 0 goes into view2 at 0 and page 1 into view3 at +width. The last page goes into view1
     * at -width only when wrapping with more than two pages; with exactly two, dragPages moves
     * view3 to the left side instead.
     */
    private void positionInitialPages() {
        if (pages.size() == 0) {
            return;
        }

        addView(pages.get(0));
        view2 = pages.get(0);

        if (pages.size() > 1) {
            addView(pages.get(1));
            pages.get(1).setTranslationX(width);
            view3 = pages.get(1);
            view3InitPos = width;
        }

        if (isInfiniteScrolling && pages.size() > 2) {
            View view = pages.get(pages.size() - 1);
            addView(view);
            view.setTranslationX(-width);
            view1 = view;
            view1InitPos = -width;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Any new touch cancels the pending auto-scroll, even one that arrives during an
        // animation.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Cancel the auto-scroll
            autoscrollHandler.removeCallbacks(autoscrollHandlerRunnable);
        }

        // Touches are refused while a settle or auto-scroll animation runs, so the slots aren't
        // rotated in the middle of a move.
        if (justifyAnim != null || autoScrollAnim != null) {
            return false;
        }

        Float velocity = TouchEvent.calculateGestureVelocity(ev, touchEvents, this, density);
        if (velocity != null) {
            this.velocity = velocity;
        }

        // Masking strips the pointer index, so multi-touch down and up codes fall to no case.
        int action = (ev.getAction() & MotionEvent.ACTION_MASK);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                grabTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                calcDragDistance(ev);
                break;
            // Cancel is settled like a release, but it returns before the parent intercept flag is
            // updated.
            case MotionEvent.ACTION_CANCEL:
                calcDragDistance(ev);
                isDragging = false;
                releaseTouch();
                return true;
            case MotionEvent.ACTION_UP:
                isDragging = false;
                releaseTouch();
                break;
        }

        // The disallow flag is re-sent after every handled event, following whether dragDistance
        // is non-zero.
        if (dragDistance != 0) {
            // While page is being dragged or justified, the touch events shouldn't be intercepted by any handlers
            requestDisallowInterceptTouchEvent(true);
        }
        else {
            requestDisallowInterceptTouchEvent(false);
        }

        return true;
    }

    /**
     * Resetting dragDistance here makes a tap without movement do nothing on release, since
     * releaseTouch returns early when dragDistance is 0.
     */
    private void grabTouch(MotionEvent ev) {
        isDragging = true;
        startPos = ev.getX();
        dragDistance = 0;

        if (onScrollListener != null) {
            onScrollListener.onScroll();
            onScrollListener = null;
        }
    }

    /**
     * Because && binds tighter than ||, the drag is free when wrapping, or when the swipe doesn't
     * pull past the first or the last page. Past an edge, the distance goes through calcResistance
     * in dp and is converted back to pixels with its sign kept.
     */
    private void calcDragDistance(MotionEvent ev) {
        if (pages.size() < 2) {
            dragDistance = 0;
        }
        // Case when user swipes on edge pages
        else if (isInfiniteScrolling || (currentPage != 0 || ev.getX() - startPos < 0) // Swiping right on page 1
                && (currentPage != pages.size() - 1 || ev.getX() - startPos > 0)) { // Swiping left on last page
            dragDistance = ev.getX() - startPos;
        } else {
            if (hasResistance) {
                // Example: density 2 and a raw 100 px drag give 50 dp, calcResistance(50) is about
                // 18.4 dp, so the pages move about 36.8 px.
                float dragDistance = calcResistance(Math.abs(ev.getX() - startPos) / density) * density;
                this.dragDistance = (ev.getX() - startPos > 0) ? dragDistance : -dragDistance;
            } else {
                dragDistance = 0;
            }
        }

        dragPages();
    }

    /**
     * Each slot is placed at its rest position plus dragDistance, then the indicator is refreshed.
     */
    private void dragPages() {
        if (view2 != null) {
            view2.setTranslationX(view2InitPos + dragDistance);
        }
        if (view3 != null) {
            // With 2 pages in infinite scrolling, view 3 is also shown on the left while dragging right
            if (isInfiniteScrolling && pages.size() == 2) {
                if (dragDistance > 0) {
                    view3.setTranslationX(-width + dragDistance);
                } else {
                    view3.setTranslationX(view3InitPos + dragDistance);
                }
            } else {
                view3.setTranslationX(view3InitPos + dragDistance);
            }
        }
        if (view1 != null) {
            view1.setTranslationX(view1InitPos + dragDistance);
        }

        refreshPageIndicator();
    }

    /**
     * Builds one fraction per page: the current page gets 1 minus the share of width view2 has
     * moved, the neighbour being revealed gets the rest, and all others get 0. When wrapping, the
     * neighbour can be the first or the last page. Example: width 1000, view2 at -250 and page 1
     * of 4 give [0, 0.75, 0.25, 0]. The position listener is reached only when an indicator is
     * set.
     */
    private void refreshPageIndicator() {
        if (pageIndicatorView == null) {
            return;
        }

        if (onPositionChangedListener != null) {
            // Reports the offset as a fraction of the width, for example -0.25 for a quarter drag
            // to the left.
            onPositionChangedListener.onPositionChange(view2.getTranslationX() / width);
        }

        float[] translationFractionArr = new float[pages.size()];

        float translationFraction = getTranslationFraction(view2);
        for (int i = 0; i < pages.size(); ++i) {
            translationFractionArr[i] = 0.0f;

            if (i == currentPage) {
                translationFractionArr[currentPage] = translationFraction;
            }
            else if (i == currentPage + 1 && dragDistance < 0) {
                translationFractionArr[currentPage + 1] = 1.0f - translationFraction;
            }
            else if (i == currentPage - 1 && dragDistance > 0) {
                translationFractionArr[currentPage - 1] = 1.0f - translationFraction;
            }
            else if (isInfiniteScrolling && dragDistance < 0 && currentPage == pages.size() - 1) {
                translationFractionArr[0] = 1.0f - translationFraction;
            }
            else if (isInfiniteScrolling && dragDistance > 0 && currentPage == 0) {
                translationFractionArr[pages.size() - 1] = 1.0f - translationFraction;
            }
        }

        pageIndicatorView.onPageScrolled(translationFractionArr);
    }

    /**
     * Gives 1 for a page at rest and falls toward 0 as it moves one full width away in either
     * direction.
     */
    private float getTranslationFraction(View view) {
        // Width is 0 until the first layout
        if (width == 0) {
            return 0;
        }

        return 1.0f - Math.abs(view.getTranslationX()) / width;
    }

    private void releaseTouch() {
        // Auto-scroll is rescheduled on every release, even one that moved nothing.
        if (isAutoScroll) {
            scheduleAutoScrollAnim();
        }

        if (dragDistance == 0) {
            return;
        }

        // A fling decides the direction whatever the distance, except toward a non-wrapping edge;
        // otherwise the drag must pass half the width. With width 1000 and a slow drag, -600 goes
        // forward and -300 settles in place.
        if (velocity > 80 && (isInfiniteScrolling || currentPage != 0)) {
            justifyPageBackward();
            // The listener gets the new index before the animation ends, without wrapping: from
            // page 0 this passes -1.
            onPageSwitched(currentPage - 1);
        } else if (velocity < -80 && (isInfiniteScrolling || currentPage != pages.size() - 1)) {
            justifyPageForward();
            onPageSwitched(currentPage + 1);
        } else if (dragDistance < -halfWidth) {
            justifyPageForward();
            onPageSwitched(currentPage + 1);
        } else if (-dragDistance < -halfWidth) {
            justifyPageBackward();
            onPageSwitched(currentPage - 1);
        } else {
            justifyPageInPlace();
        }
    }

    private void onPageSwitched(int newPagePos) {
        if (onPageSwitchedListener != null) {
            onPageSwitchedListener.onPageSwitched(newPagePos);
        }
    }

    /**
     * Slides view2 from the current offset to +width while view1 trails one width behind. With two
     * wrapping pages, view3 plays the left neighbour, so it moves instead.
     */
    private void justifyPageBackward() {
        justifyAnim = ValueAnimator.ofFloat(dragDistance, width);
        justifyAnim.setDuration(PAGE_JUSTIFY_DURATION);
        justifyAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();
                view2.setTranslationX(value);
                if (view1 != null) {
                    view1.setTranslationX(value - width);
                }
                if (isInfiniteScrolling && pages.size() == 2) {
                    view3.setTranslationX(value - width);
                }
                refreshPageIndicator();
            }
        });
        justifyAnim.start();
        justifyAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                postBackwardScrollTasks();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Steps currentPage back, wrapping to the last page when allowed. Then view3 is detached,
     * view2 becomes the right neighbour and view1 becomes the visible page, with rest positions
     * read from their translations after the animation.
     */
    private void postBackwardScrollTasks() {
        if (currentPage > 0) {
            --currentPage;
        } else if (isInfiniteScrolling) {
            currentPage = pages.size() - 1;
        }

        // Drop view 3 and shift view 2 into its place
        if (view3 != null) {
            removeView(view3);
        }
        view3 = view2;
        view3InitPos = view3.getTranslationX();

        view2 = view1;
        // With two wrapping pages view1 is null, so the page view3 has just detached is added
        // again as the visible one.
        if (isInfiniteScrolling && pages.size() == 2) {
            view2 = pages.get(currentPage);
            addView(view2);
        }
        view2InitPos = view2.getTranslationX();

        if (isInfiniteScrolling && pages.size() == 2) {
            justifyAnim = null;
            if (onPositionChangedListener != null) {
                onPositionChangedListener.onRelease();
            }
            return;
        }

        // Add view 1 to the left of view 2
        if (currentPage > 0) {
            view1 = pages.get(currentPage - 1);
            addView(view1);
            view1.setTranslationX(-width);
            view1InitPos = -width;
        } else if (isInfiniteScrolling) {
            view1 = pages.get(pages.size() - 1);
            addView(view1);
            view1.setTranslationX(-width);
            view1InitPos = -width;
        } else {
            view1 = null;
        }

        // Clearing the animation lets onTouchEvent accept touches again.
        justifyAnim = null;

        if (onPositionChangedListener != null) {
            onPositionChangedListener.onRelease();
        }
    }

    /**
     * Slides view2 to -width while view3 follows one width behind. view1 stays off-screen and is
     * detached afterwards.
     */
    private void justifyPageForward() {
        justifyAnim = ValueAnimator.ofFloat(dragDistance, -width);
        justifyAnim.setDuration(PAGE_JUSTIFY_DURATION);
        justifyAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();
                view2.setTranslationX(value);
                view3.setTranslationX(value + width);
                refreshPageIndicator();
            }
        });
        justifyAnim.start();
        justifyAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                postForwardScrollTasks();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Used both after a forward swipe and after each auto-scroll. It advances currentPage,
     * wrapping to 0 when allowed, detaches the old view1, and shifts view2 into view1 and view3
     * into view2.
     */
    private void postForwardScrollTasks() {
        if (currentPage + 1 < pages.size()) {
            ++currentPage;
        } else if (isInfiniteScrolling) {
            currentPage = 0;
        }

        // Drop view 1 and shift view 2 into its place
        if (view1 != null) {
            removeView(view1);
        }
        view1 = view2;
        view1InitPos = view1.getTranslationX();

        // Special case for infinite scrolling with 2 pages.
        // Need to remove view 1, and update view 2
        if (isInfiniteScrolling && pages.size() == 2) {
            removeView(view1);
            view1 = null;
        }

        view2 = view3;
        view2InitPos = view2.getTranslationX();

        // Add view 3 to the right of view 2
        if (pages.size() > currentPage + 1) {
            view3 = pages.get(currentPage + 1);
            addView(view3);
            view3.setTranslationX(width);
            view3InitPos = width;
        } else if (isInfiniteScrolling) {
            view3 = pages.get(0);
            addView(view3);
            view3.setTranslationX(width);
            view3InitPos = width;
        } else {
            view3 = null;
        }

        justifyAnim = null;

        if (onPositionChangedListener != null) {
            onPositionChangedListener.onRelease();
        }
    }

    /**
     * Returns all slots to their rest positions, keeping view1 and view3 one width away from
     * view2.
     */
    private void justifyPageInPlace() {
        justifyAnim = ValueAnimator.ofFloat(dragDistance, 0);
        justifyAnim.setDuration(PAGE_JUSTIFY_DURATION);
        justifyAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();
                view2.setTranslationX(value);
                if (view1 != null) {
                    view1.setTranslationX(value - width);
                }
                if (view3 != null) {
                    view3.setTranslationX(value + width);
                }

                refreshPageIndicator();
            }
        });
        justifyAnim.start();
        justifyAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                justifyAnim = null;

                if (onPositionChangedListener != null) {
                    onPositionChangedListener.onRelease();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    public void setPageIndicator(PageIndicatorView pageIndicator) {
        pageIndicatorView = pageIndicator;
    }

    @Override
    public void removeEventsOverLimit() {
        TouchEvent.removeEventsOverLimit(touchEvents);
    }

    /**
     * The listener fires once, on the first touch or the first auto-scroll, and is then cleared.
     */
    public void setOnScrollListener(CustomCarouselBase.OnScrollListener listener) {
        this.onScrollListener = listener;
    }

    public void setOnPositionChangedListener(CustomCarouselBase.OnPositionChangedListener onPositionChangedListener) {
        this.onPositionChangedListener = onPositionChangedListener;
    }

    public void setOnPageSwitchedListener(@Nullable CustomCarouselBase.OnPageSwitchedListener onPageSwitchedListener) {
        this.onPageSwitchedListener = onPageSwitchedListener;
    }

    /**
     * A rebuild runs on the first layout and whenever the width changes. It resets to page 0,
     * drops pending auto-scroll posts, remeasures every page and attaches the first slots again.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (getWidth() != width) {
            height = 0;
            width = getWidth();
            halfWidth = width / 2.0f;
            removeAllViews();
            pages.clear();
            currentPage = 0;

            autoscrollHandler.removeCallbacksAndMessages(null);

            createPages();
            positionInitialPages();
            refreshPageIndicator();

            if (isAutoScroll) {
                scheduleAutoScrollAnim();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isAutoScroll) {
            scheduleAutoScrollAnim();
        }
    }

    /**
     * end() runs onAnimationEnd at once, and that can rotate pages and post another auto-scroll;
     * clearing the handler afterward removes that post too, so the order of these two steps
     * matters.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (autoScrollAnim != null) {
            autoScrollAnim.end();
        }
        autoscrollHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Saturating curve in dp that starts with a slope of 0.95 and never reaches crest: 50 dp of
     * drag gives about 18.4 dp and 300 dp gives about 28.9 dp.
     */
    private float calcResistance(float dragDistance) {
        float crest = 30;
        return (float)(crest * (1 - 1 / (0.95 * dragDistance / crest + 1)));
    }
}
