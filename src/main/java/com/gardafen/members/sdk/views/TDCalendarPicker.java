/*
 * Shows a vertical list of months as a date picker that moves one month at a time through the
 * arrow buttons, not by free scrolling. Touch drags are swallowed. nextMonth and previousMonth set
 * scrollEnabled to true while smoothScrollBy animates the list, and a delayed task then sets it
 * back and rewires focus and accessibility order for the month now shown. monthVisible and
 * scrollAmountsStack together track where the list sits, so each backward step undoes the matching
 * forward step. Call init before setupButtons, since the cell colours and the button tints read
 * mainAct and field, which init sets.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.squareup.timessquare.CalendarCellDecorator;
import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarGridView;
import com.squareup.timessquare.CalendarPickerView;
import com.squareup.timessquare.MonthView;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;
import java.util.TimeZone;

public final class TDCalendarPicker extends CalendarPickerView {

    /**
     * Set by init; read by the cell decorator, the arrow tints and the delayed tasks posted on its
     * handler.
     */
    ActivityBase mainAct;
    Field field;
    /**
     * True only while a month change is being animated; while true, onTouchEvent and
     * onInterceptTouchEvent pass nothing on to the list.
     */
    boolean scrollEnabled = false;
    int animationDuration = 500;


    /**
     * Adapter index of the month at the top of the list, starting at 0 and moved by one on each
     * next or previous step.
     */
    int monthVisible;
    /**
     * Pixel distance of each forward scroll still in effect, newest on top, so previousMonth can
     * scroll back by exactly that amount even when months differ in height.
     */
    Stack<Integer> scrollAmountsStack;
    ImageView nextMonthBut, previousMonthBut;

    public TDCalendarPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(TDFonts.mediumFont().getTypeface());
        monthVisible = 0;
        scrollAmountsStack = new Stack<Integer>();
        setVerticalScrollBarEnabled(false);
        // Recolours each cell as it is drawn: the text colour follows the cell's current-month,
        // today and selectable flags, and the background is an oval whose fill changes when the
        // cell is focused.
        CalendarCellDecorator decorator = new CalendarCellDecorator() {
            public void decorate(CalendarCellView cellView, Date date) {
                int highlightedColor = ColorUtils.brandPrimaryColor(mainAct);
                int unselected = ResourcesCompat.getColor(context.getResources(), R.color.general_focused, null);
                int selected = highlightedColor;
                // -1 is the int value of opaque white, so this branch only catches a
                // non-selectable today cell whose text is still white.
                if (cellView.isCurrentMonth() && cellView.isToday() && !cellView.isSelectable() && cellView.getCurrentTextColor() == -1) {
                    cellView.setTextColor(context.getResources().getColor(R.color.spinner_rows_text_color));
                } else if (!cellView.isSelected() && cellView.isSelectable()) {
                    // A selectable date that is not chosen gets black text and a light purple
                    // focus fill instead of the general focused colour.
                    cellView.setTextColor(Color.BLACK);
                    unselected = ResourcesCompat.getColor(context.getResources(), R.color.brandPurpleColorLightBackground, null);
                } else if (cellView.isCurrentMonth() && !cellView.isSelectable()) {
                    cellView.setTextColor(context.getResources().getColor(R.color.spinner_rows_text_color));

                } else {
                    // Reached by the selected selectable date and by non-selectable cells outside
                    // the current month, which all get white text.
                    cellView.setTextColor(Color.WHITE);

                }
                // Only the chosen date in its own month keeps the brand colour as its resting
                // fill, with a highlight shade of it on focus; every other cell rests on white.
                // For example, a plain selectable date ends up as a white disc that turns light
                // purple when focused.
                if (date.equals(getSelectedDate()) && cellView.isCurrentMonth()) {
                    unselected = ColorUtils.getHighlightColor(selected);
                } else {
                    selected = Color.WHITE;
                }


                final Drawable front = new ShapeDrawable(new OvalShape());
                final Drawable selectedBG = new ShapeDrawable(new OvalShape());

                selectedBG.setTint(unselected);

                front.setTint(selected);

                final StateListDrawable primaryHeaderForeground = new StateListDrawable();
                // The focused entry must come before the wildcard, because a StateListDrawable
                // uses the first entry that matches and the wildcard matches every state.
                primaryHeaderForeground.addState(new int[]{android.R.attr.state_focused}, selectedBG);
                primaryHeaderForeground.addState(StateSet.WILD_CARD, front);

                final Drawable finalRelative = new InsetDrawable(primaryHeaderForeground,2);
                cellView.setBackground(finalRelative);
            }
        };

        ArrayList<CalendarCellDecorator> decorators = new ArrayList<>();
        decorators.add(decorator);

        setDecorators(decorators);

        setOnInvalidDateSelectedListener(new OnInvalidDateSelectedListener() {
            public void onInvalidDateSelected(Date date) {
            }
        });
        setFocusable(false);
        setScrollContainer(false);

    }

    /**
     * Writes the bar colour into the library's private titleTextColor field by reflection; if the
     * field is missing or inaccessible, the exception is swallowed and titles keep the library's
     * colour. It then returns the library's FluentInitializer for further chained setup.
     */
    public FluentInitializer init(ActivityBase act, Field field, Date minDate, Date maxDate, TimeZone timeZone) {
        mainAct = act;
        this.field = field;
        try {
            Class calendar = Class.forName("com.squareup.timessquare.CalendarPickerView");
            java.lang.reflect.Field field1 = calendar.getDeclaredField("titleTextColor");
            field1.setAccessible(true);
            field1.setInt(this, ColorUtils.colorForColorString(act, field.screen.barColor));
        } catch (NoSuchFieldException | ClassNotFoundException | IllegalAccessException e) {

        }


        // the served times-square has no time zone form: its months follow the default zone
        return super.init(minDate, maxDate);
    }

    public FluentInitializer init(ActivityBase act, Field field, Date minDate, Date maxDate) {
        return init(act, field, minDate, maxDate, null);
    }

    /**
     * For example, ACTION_DOWN with scrollEnabled false reaches the ListView, while every
     * ACTION_MOVE returns false, so dragging never scrolls between months and only smoothScrollBy
     * moves the list.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        /** Drop all events while scrolling, and up/move events otherwise */
        if (!scrollEnabled && ((scrollEnabled) || (ev.getAction() != MotionEvent.ACTION_UP &&
                ev.getAction() != MotionEvent.ACTION_MOVE && ev.getAction() != MotionEvent.ACTION_HOVER_MOVE))) {

            return super.onTouchEvent(ev);
        }


        return false;
    }


    /**
     * Returning false here leaves the event with the child cell instead of letting the list take
     * it over.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        /** Drop all events while scrolling, and up/move events otherwise */
        if (!scrollEnabled && ((scrollEnabled) || (ev.getAction() != MotionEvent.ACTION_UP &&
                ev.getAction() != MotionEvent.ACTION_MOVE && ev.getAction() != MotionEvent.ACTION_HOVER_MOVE))) {

            return super.onInterceptTouchEvent(ev);
        }

        return false;
    }

    private void disableScroll() {
        scrollEnabled = false;
    }

    private void enableScroll() {
        scrollEnabled = true;
    }

    /**
     * Steps back only when a forward step is recorded; with monthVisible at 0 or an empty stack,
     * nothing scrolls. For example, after forward steps of 910 and 1010 pixels this pops 1010,
     * scrolls up by 1010 and moves monthVisible from 2 to 1.
     */
    public void previousMonth() {

        enableScroll();

        int monthBefore = monthVisible - 1;
        if (monthBefore >= 0) {
            if (scrollAmountsStack.size() > 0) {
                monthVisible = monthVisible - 1;
                // Runs 100 ms after the animation should have ended (600 ms with the default
                // duration) to stop blocking touches and point focus order at the month now shown.
                mainAct.getHandler().postDelayed(new Runnable() {
                    public void run() {
                        disableScroll();

                        updateButtonFocusOrder();

                    }


                }, animationDuration + 100);

                int scrollAmount = scrollAmountsStack.pop();

                smoothScrollBy(-scrollAmount, animationDuration);

            }
        }
    }

    public void nextMonth() {
        enableScroll();
        // The month being moved to must exist. For example, with 3 months,
        // forward moves stop once monthVisible is 2.
        int monthAfter = monthVisible + 1;
        if (monthAfter < this.getAdapter().getCount()) {
            monthVisible = monthVisible + 1;

            // The step is the height of the top visible month plus one divider, so the next month
            // lands at the top; the amount is pushed so previousMonth can reverse it.
            View viewAtPosition = getViewByPosition(getFirstVisiblePosition(), this);
            if (viewAtPosition != null) {
                mainAct.getHandler().postDelayed(new Runnable() {
                    public void run() {
                        disableScroll();
                        updateButtonFocusOrder();
                    }


                }, animationDuration + 100);
                int scrollAmount = viewAtPosition.getHeight() + getDividerHeight();
                smoothScrollBy(scrollAmount, animationDuration);
                scrollAmountsStack.add(scrollAmount);

            }
        }
    }

    /**
     * Acts only when both arrows are shown. D-pad moves go from previous to next or down to the
     * first header, and from next back to previous or down to the seventh header, with -1 meaning
     * no set neighbour. The delegates set the TalkBack order to previous, month title, next, first
     * header; they capture this month's views and are replaced on each call.
     */
    private void updateButtonFocusOrder() {
        if (previousMonthBut != null && previousMonthBut.getVisibility() != View.GONE) {
            if (nextMonthBut != null && nextMonthBut.getVisibility() != View.GONE) {
                MonthView monthView = (MonthView) getViewByPosition(monthVisible, this);
                final View currentMonthTitle = monthView.findViewById(R.id.title);
                final View firstHeaderItem = monthView.findViewById(R.id.gardafen_first_header_item);
                currentMonthTitle.setFocusable(false);

                previousMonthBut.setNextFocusLeftId(-1);
                previousMonthBut.setNextFocusRightId(nextMonthBut.getId());
                previousMonthBut.setNextFocusForwardId(nextMonthBut.getId());
                previousMonthBut.setNextFocusDownId(R.id.gardafen_first_header_item);

                nextMonthBut.setNextFocusLeftId(previousMonthBut.getId());
                nextMonthBut.setNextFocusRightId(-1);
                nextMonthBut.setNextFocusDownId(R.id.gardafen_seventh_header_item);

                ViewCompat.setAccessibilityDelegate(previousMonthBut, new AccessibilityDelegateCompat() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                        info.setTraversalBefore(currentMonthTitle);
                        super.onInitializeAccessibilityNodeInfo(host, info);
                    }
                });

                ViewCompat.setAccessibilityDelegate(currentMonthTitle, new AccessibilityDelegateCompat() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                        info.setTraversalAfter(previousMonthBut);
                        info.setTraversalBefore(nextMonthBut);
                        super.onInitializeAccessibilityNodeInfo(host, info);
                    }
                });

                ViewCompat.setAccessibilityDelegate(nextMonthBut, new AccessibilityDelegateCompat() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                        info.setTraversalAfter(currentMonthTitle);
                        info.setTraversalBefore(firstHeaderItem);
                        super.onInitializeAccessibilityNodeInfo(host, info);
                    }
                });
            }
        }
    }


    /**
     * Walks the month views and, for each one taller than the height found so far, takes its
     * CalendarGridView (the last if there are several), finds its tallest row and sets the height
     * to seven times that; for example, rows of at most 120 pixels give 840. Children must already
     * be measured, and with none the result is 0; the value becomes this view's FrameLayout height
     * and is returned.
     */
    public int setDatePickerHeightToLargestPossibleChild() {
        int gridHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getMeasuredHeight() > gridHeight) {
                ViewGroup monthHolder = (ViewGroup) getChildAt(i);
                ViewGroup gridView = null;

                for (int j = 0; j < monthHolder.getChildCount(); j++) {

                    if (monthHolder.getChildAt(j) instanceof CalendarGridView) {
                        gridView = (CalendarGridView) monthHolder.getChildAt(j);
                    }


                }

                if (gridView != null) {
                    int rowsHeight = 0;
                    for (int j = 0; j < gridView.getChildCount(); j++) {
                        if (gridView.getChildAt(j).getMeasuredHeight() > rowsHeight) {
                            rowsHeight = gridView.getChildAt(j).getMeasuredHeight();
                        }

                    }
                    gridHeight = rowsHeight * 7;
                }
            }

        }
        setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                gridHeight
        ));
        return gridHeight;
    }

    /**
     * Hides both arrows when the adapter holds one month. Otherwise it gives each arrow a
     * localised description, the bar-colour tint and a click that steps one month and briefly
     * disables both arrows.
     */
    public void setupButtons(final ImageView previousMonthBut, final ImageView nextMonthBut) {
        this.previousMonthBut = previousMonthBut;
        this.nextMonthBut = nextMonthBut;
        //set background

        previousMonthBut.setBackgroundResource(R.drawable.gardafen_calendar_arrow_bg);
        nextMonthBut.setBackgroundResource(R.drawable.gardafen_calendar_arrow_bg);

        //remove buttons for a month selector
        if (getAdapter().getCount() == 1) {
            previousMonthBut.setVisibility(View.GONE);
            nextMonthBut.setVisibility(View.GONE);
        } else {

            addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Removed at once so that focus order is built only on the first layout, when
                    // the month views exist; later rebuilds come from the month-change tasks.
                    removeOnLayoutChangeListener(this);

                    updateButtonFocusOrder();


                }
            });
            nextMonthBut.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Next month"));

            nextMonthBut.setOnClickListener((View view) -> {
                nextMonth();
                timeOutCalendarButtons(previousMonthBut, nextMonthBut);
            });
            previousMonthBut.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Previous month"));

            previousMonthBut.setOnClickListener((View view) -> {
                previousMonth();
                timeOutCalendarButtons(previousMonthBut, nextMonthBut);
            });
            nextMonthBut.setColorFilter(ColorUtils.colorForColorString(mainAct, field.screen.barColor));
            previousMonthBut.setColorFilter(ColorUtils.colorForColorString(mainAct, field.screen.barColor));

        }
    }



    /**
     * Keeps both arrows disabled for 500 ms, the default animation length, so a second tap cannot
     * start another scroll while monthVisible and the stack are changing.
     */
    private void timeOutCalendarButtons(final ImageView previousMonthBut, final ImageView nextMonthBut) {
        nextMonthBut.setEnabled(false);
        previousMonthBut.setEnabled(false);
        mainAct.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {

                nextMonthBut.setEnabled(true);
                previousMonthBut.setEnabled(true);
            }
        }, 500);

    }

    /**
     * Returns the attached child when pos is on screen, and otherwise a new view built by the
     * adapter that is not attached to the list. For example, with first visible position 3 and two
     * children, pos 4 maps to child index 1 and pos 5 goes to the adapter.
     */
    private View getViewByPosition(int pos, ListView listView) {

        int firstListItemPosition = listView.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if ((pos < firstListItemPosition) || (pos > lastListItemPosition)) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }


    }


}
