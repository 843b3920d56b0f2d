/*
 * Shows one label per date-time slot in a row and lets the user fill them in order. setSelections
 * builds the labels and selects the first; updateSelection stores a Calendar for the selected
 * slot, shows it as date and time, and then unlocks and selects the next empty slot. selectView
 * tracks the current index, tells the listener, and triggers onDraw. onDraw outlines the selected
 * label as a tab whose baseline runs to both edges; with a single slot, a plain border is used
 * instead.
 */
package com.gardafen.members.sdk.views.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.views.FormTextLabelTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class SelectionHolder extends LinearLayout {

    interface onSelectListener {
        void onSelect(View view, Calendar calendar);
    }

    private float offset;
    private onSelectListener listener = null;
    private Calendar[] calendars;
    private int selected = -1;
    private Path path = new Path();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
    private DateFormat timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);

    public SelectionHolder(Context context) {
        super(context);
        init();
    }

    public SelectionHolder(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // LinearLayout skips onDraw by default, so this is needed for the tab outline to appear.
        setWillNotDraw(false);
        paint.setColor(ColorUtils.brandPrimaryColor(getContext()));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.gardafen_calendar_selection_border_width));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setPathEffect(
                new CornerPathEffect(getResources().getDimensionPixelSize(R.dimen.gardafen_calendar_selection_corner_radius))
        );
        // Half the stroke width, used to inset the path so the stroke is not clipped at the view's
        // edges; a 4px stroke gives an offset of 2.
        offset = paint.getStrokeWidth() / 2;
    }

    /**
     * Both formatters use this zone, so updateSelection shows times in it instead of the device
     * default.
     */
    public void setTimezone(TimeZone timeZone) {
        dateFormat.setTimeZone(timeZone);
        timeFormat.setTimeZone(timeZone);
    }

    /**
     * Expects at least one entry, since the first child is selected after the loop; later entries
     * stay grey and disabled until updateSelection unlocks them in order.
     */
    public void setSelections(String[] selections) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        int count = selections.length;
        for (int i = 0; i < count; i++) {
            TextView textView = (FormTextLabelTextView) inflater.inflate(R.layout.gardafen_calendar_selection, this, false);
            // A single slot is centred at its natural size and disabled, so it cannot be clicked.
            if (count == 1) {
                textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                setGravity(Gravity.CENTER);
                textView.setEnabled(false);
            }
            textView.setText(selections[i]);
            textView.setOnClickListener(v -> selectView(v));
            if (i > 0) {
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_80p));
                textView.setEnabled(false);
            }
            addView(textView);
        }
        selectView(getChildAt(0));
        calendars = new Calendar[count];
    }

    public void setOnSelectListener(onSelectListener onSelectListener) {
        listener = onSelectListener;
    }

    /**
     * Example with two slots: selected is 0 and calendars[1] is null, so slot 1 turns black, is
     * enabled and becomes selected; the next update on slot 1 does not advance, because it is the
     * last.
     */
    public void updateSelection(Calendar calendar) {
        calendars[selected] = calendar;
        final FormTextLabelTextView selectedView = (FormTextLabelTextView) getChildAt(selected);
        selectedView.setText(dateFormat.format(calendar.getTime()) + "\n" + timeFormat.format(calendar.getTime()));

        // A lone slot gets a background border, because onDraw draws nothing when there is only
        // one slot.
        if (calendars.length == 1) {
            setBorder(selectedView, ColorUtils.brandPrimaryColor(getContext()));
        } else if (selected < calendars.length - 1 && calendars[selected + 1] == null) {
            FormTextLabelTextView nextSelection = (FormTextLabelTextView) getChildAt(selected + 1);
            nextSelection.setTextColor(Color.BLACK);
            nextSelection.setEnabled(true);
            // move the selection on to the next entry and notify the listener
            selectView(nextSelection);
        }
    }

    public Calendar[] getCalendars() {
        return calendars;
    }

    /**
     * Restores the previous label's background and focusability, then passes the listener the
     * Calendar stored for the new slot, which is null until one is set.
     */
    private void selectView(View view) {
        view.setFocusable(false);
        if (selected >= 0) {
            View unselect = getChildAt(selected);
            unselect.setBackgroundResource(R.drawable.gardafen_bg_general_focusable_rounded);
            unselect.setFocusable(true);
        }
        selected = indexOfChild(view);
        if (listener != null) {
            listener.onSelect(view, calendars[selected]);
        }
        invalidate();
    }

    private void setBorder(View view, int color) {
        Drawable background = ContextCompat.getDrawable(getContext(), R.drawable.gardafen_border_white);
        if (background != null) {
            // Assumes the resource is a container whose children are all GradientDrawables; each
            // child gets the stroke width and colour.
            DrawableContainer.DrawableContainerState state = (DrawableContainer.DrawableContainerState) background.getConstantState();
            int weight = getResources().getDimensionPixelSize(R.dimen.gardafen_calendar_selection_border_width);
            for (int i = 0; i < state.getChildCount(); i++) {
                GradientDrawable child = (GradientDrawable) state.getChild(i);
                child.setStroke(weight, color);
            }
            view.setBackground(background);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A single slot uses setBorder instead of the tab outline.
        if (calendars.length == 1) return;
        View selectedView = getChildAt(selected);
        // draw border of selected view
        float x = selectedView.getX();
        float width = selectedView.getWidth();
        float height = getHeight() - offset;

        path.reset();
        path.moveTo(offset, height);
        if (selected != 0) {
            path.lineTo(x, height);
        }
        // Rises to y = offset: with a height of 100 and an offset of 2, height is 98 and the rise
        // is 96.
        path.rLineTo(0, -height + offset);
        path.rLineTo(width, 0);
        path.rLineTo(0, height - offset);
        if (selected != calendars.length - 1) {
            path.lineTo(getWidth(), height);
        }
        canvas.drawPath(path, paint);
    }
}
