/*
 * Shows a wrapping group of tappable suggestion chips, built from the "options" array in the
 * field's data, where each option object supplies a "title" and an "action". Each option becomes a
 * TextView child, paired in the chips map with a Chip object that holds its action, colour, paints
 * and bounds. onMeasure flows the chips into rows and stores each chip's rect, onLayout places the
 * children at those rects, and onDraw paints a rounded fill and outline behind each one. A fade-in
 * runs on construction, and a tap or activate() selects a chip, hands its action to the controller
 * and animates the result, with hasBeenActivated blocking further taps.
 */
package com.gardafen.members.sdk.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ChatViewController;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as a field view: it registers itself as field.view and reports no value through the
 * FieldValueHandler methods.
 */
public final class SuggestionChips extends FrameLayout implements FieldValueHandler {

    public static String TYPE = "suggestionChips";

    private Context context;
    private Field field;
    /**
     * Set by activate() before any match is attempted, and reset by selectChip from the chosen
     * action's preNavigation list, so it decides whether later taps are ignored.
     */
    private boolean hasBeenActivated;
    private IFieldControllerActions controller;

    private RectF rectf = new RectF();
    private float strokeWidth;

    private int chipsMargin;
    private int chipPaddingH;
    private int chipPaddingV;

    /**
     * Keyed by the child TextView, so measure, layout, draw and touch code can all look up the
     * paint and bounds state for a view.
     */
    private HashMap<TextView, Chip> chips = new HashMap<>();
    private LinearLayout.LayoutParams layoutParams;

    public static boolean create(
            Context context, ViewGroup rootView, Field field, int index, IFieldControllerActions controller) {
        // Construction builds the chips and starts the fade-in, so the view is ready before it
        // joins the root view.
        SuggestionChips removeMeAlarm = new SuggestionChips(context, field, controller);
        UIFactory.Helpers.addToRootView(removeMeAlarm, rootView, index);

        if (rootView instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field);
        }

        return true;
    }

    public SuggestionChips(@NonNull Context context, @NonNull Field field, @NonNull IFieldControllerActions controller) {
        super(context);
        setWillNotDraw(false);

        this.context = context;
        this.field = field;
        this.field.view = this;
        this.controller = controller;

        setDimensions();

        layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins use the dimensions computed just above, so setDimensions must run first.
        applyLayoutParams();

        setChips();
        reveal();
    }

    /**
     * Takes effect only on the first call, since later calls return false at once; the action
     * matches a chip title case-insensitively, for example "yes" matches "Yes". With no match,
     * every chip outline fades out and no chip is selected.
     */
    public boolean activate(String action) {
        if (hasBeenActivated) {
            return false;
        }

        hasBeenActivated = true;

        for (TextView tv : chips.keySet()) {
            if (tv.getText().toString().toLowerCase().equals(action.toLowerCase())) {
                selectChip(tv);
                return true;
            }
        }

        startActivateAnim(null);
        return false;
    }

    public boolean hasBeenTapped() {
        return hasBeenActivated;
    }

    private void applyLayoutParams() {
        if (field == null || layoutParams == null) {
            return;
        }

        int top = field.topMargin;
        // The left margin skips the bubble icon and the margins on both sides of it, lining the
        // chips up with the bubble content. Field padding is in dp, so with padding.left 8 and
        // density 2 it adds 16 px.
        int left = ChatBubble.getIconSize() + (ChatBubble.getIconMargin() * 2);
        int right = ChatBubble.getMarginH();
        int bottom = 0;

        layoutParams.setMargins(
            left + Math.round(field.padding.left * ApiInstance.density),
            top + Math.round(field.padding.top * ApiInstance.density),
            right + Math.round(field.padding.right * ApiInstance.density),
            bottom + Math.round(field.padding.bottom * ApiInstance.density)
        );

        setLayoutParams(layoutParams);
    }

    private void setChips() {
        // Anything other than a JSONArray under "options" leaves the view with no chips.
        Object fieldObj = Misc.fieldDataObject(field, "options");

        if (fieldObj instanceof JSONArray) {
            JSONArray options = (JSONArray) fieldObj;

            for (int i = 0; i < options.length(); i++) {
                addChip(options.optJSONObject(i));
            }
        }
    }

    private void reveal() {
        // Raises both paints from alpha 0 to 255 and the text alpha from 0 to 1 over 750 ms,
        // starting after 60 ms; the paints and TextViews are created fully transparent.
        final ValueAnimator anim = ValueAnimator.ofInt(0, 255);
        anim.setDuration(750);
        anim.setStartDelay(60);
        anim.addUpdateListener(animation -> {
            int value = (Integer) animation.getAnimatedValue();

            for (View v : chips.keySet()) {
                Chip chip = chips.get(v);
                chip.solidPaint.setAlpha(value);
                chip.strokePaint.setAlpha(value);

                v.setAlpha(animation.getAnimatedFraction());
            }

            invalidate();
        });
        anim.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int r = ChatBubble.getCornerRadius();
        // Drawing on a rect inset by half the stroke keeps the whole outline inside the chip
        // bounds; at density 2 the stroke is 2 px and the inset is 1 px.
        float inset = strokeWidth / 2f;

        for (View v : chips.keySet()) {
            Chip chip = chips.get(v);

            rectf.set(chip.rect.left + inset, chip.rect.top + inset, chip.rect.right - inset, chip.rect.bottom - inset);
            canvas.drawRoundRect(rectf, r, r, chip.solidPaint);

            // Skips the outline once startActivateAnim has faded it to zero.
            if (chip.strokePaint.getAlpha() > 0) {
                canvas.drawRoundRect(rectf, r, r, chip.strokePaint);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are positioned only when the view's own bounds change, using rects computed in
        // onMeasure.
        if (!changed) {
            return;
        }

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Chip chip = chips.get(child);
            child.layout(chip.rect.left, chip.rect.top, chip.rect.right, chip.rect.bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The FrameLayout measure pass measures every child first, so the loop below can read each
        // chip's measured size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = 0;

        int left = 0;
        int top = 0;
        int right;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Chip chip = chips.get(child);

            // The rect is saved before the overflow check, so a chip that moves to a new row gets
            // its rect written again on the retry.
            chip.rect.set(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());

            right = left + child.getMeasuredWidth();

            // Move to a new row.
            if (i != 0 && right > w) {
                left = 0;
                top += getChildAt(i - 1).getMeasuredHeight() + chipsMargin;

                i--;
				continue;
            }

            left = right + chipsMargin;

            // Height follows the bottom of the last placed chip, so a view with no chips measures
            // 0 high.
            h = top + child.getMeasuredHeight();
        }

        setMeasuredDimension(w, h);
    }

    private void addChip(JSONObject obj) {
        // One colour serves as the text colour, the pressed fill, the outline and the target
        // colour of the selected fill.
        final int color = ColorUtils.colorForColorString(context, field.color);

        final TextView chip = new TextView(context);
        chip.setTextColor(color);
        chip.setAlpha(0f);
        TDFont.setFont(chip, TDFonts.regularFont());
        chip.setPadding(chipPaddingH, chipPaddingV, chipPaddingH, chipPaddingV);
        // Wrap-content layout params let the FrameLayout measure the chip at its text size plus
        // padding.
        chip.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        chip.setText(obj.optString("title"));
        addView(chip);

        chip.setOnClickListener(view -> {
            if (hasBeenActivated) {
                return;
            }

            selectChip(chip);
        });
        // Returning false leaves the event to the click listener. Down and move events show the
        // pressed look (coloured fill, white text), and every other action, such as up or cancel,
        // restores the white fill and coloured text.
        chip.setOnTouchListener((v, e) -> {
            Chip state = chips.get(chip);

            if (state != null && !hasBeenActivated) {
                if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_MOVE) {
                    state.solidPaint.setColor(color);
                    chip.setTextColor(Color.WHITE);
                } else {
                    state.solidPaint.setColor(Color.WHITE);
                    chip.setTextColor(color);
                }

                invalidate();
            }
            return false;
        });
        
        // The Chip is stored after the listeners are set, but before any touch can arrive, so the
        // listeners' lookups find it.
        Action action = ScreenParser.parseAction(obj.optJSONObject("action"));
        Chip chip1 = new Chip(action, color);
        chips.put(chip, chip1);
    }

    private void selectChip(TextView v) {
        // A chip with no action is always highlighted. With an action, highlighting happens only
        // if its preNavigation contains the highlight flag, and the activate flag decides whether
        // taps stay blocked afterward.
        boolean lock = true;

        Chip chip = chips.get(v);

        if (chip.action != null) {
            hasBeenActivated = chip.action.preNavigation.contains("TDActionNavActivateSuggestionChip");
            lock = chip.action.preNavigation.contains("TDActionNavHighlightSuggestionChip");

            if (controller instanceof ChatViewController) {
                // The placeholder bubble and scroll run before handleAction, and only when the
                // controller is a ChatViewController.
                if (chip.action.preNavigation.contains("TDActionNavShowPlaceholderBubble")) {
                    ChatViewController controller = (ChatViewController) this.controller;
                    controller.setPlaceholderChatBubble();
                    controller.scrollDown();
                }
            }

            controller.handleAction(chip.action, null);
        }

        if (lock) {
            chip.isSelected = true;
            startActivateAnim(v);
        }
    }

    public void startActivateAnim(TextView selectedChip) {
        if (selectedChip != null) {
            selectedChip.setTextColor(Color.WHITE);
        }

        // Over 250 ms, each selected chip's fill blends from white to its colour, while the
        // outlines of unselected chips fade out; at value 0.5 the alpha is round(127.5) = 128.
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(250);
        anim.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();

            for (View v : chips.keySet()) {
                Chip chip = chips.get(v);

                if (chip.isSelected) {
                    int color = androidx.core.graphics.ColorUtils.blendARGB(Color.WHITE, chip.color, value);
                    chip.solidPaint.setColor(color);
                } else {
                    int alpha = Math.round(255 * (1 - value));
                    chip.strokePaint.setAlpha(alpha);
                }
            }
            invalidate();
        });
        anim.start();
    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_bottom_padding);
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void onConfigurationChanged() {
        // Recomputes the sizes from the current density; onMeasure and onDraw read the new gap and
        // stroke inset, while padding already set on chips stays as it was.
        setDimensions();
    }

    private void setDimensions() {
        // Sizes in dp converted to px: at density 3 the padding is 51 by 30, the gap is 30 and the
        // stroke is 3.
        chipPaddingH = Math.round(17 * ApiInstance.density);
        chipPaddingV = Math.round(10 * ApiInstance.density);
        chipsMargin = Math.round(10 * ApiInstance.density);

        strokeWidth = 1 * ApiInstance.density;
    }

    @Override
    public void conditionalFieldAction() {
        // Do nothing.
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object data) {
    }

    /**
     * Holds the drawing state for one TextView: both paints start transparent so that reveal can
     * fade them in, and onMeasure fills rect for onLayout and onDraw.
     */
    private class Chip {
        Action action;
        int color;

        Paint solidPaint = new Paint();
        Paint strokePaint = new Paint();

        boolean isSelected;

        Rect rect = new Rect();

        public Chip(Action action, int color) {
            this.action = action;
            this.color = color;

            solidPaint.setAntiAlias(true);
            solidPaint.setColor(Color.WHITE);
            solidPaint.setAlpha(0);

            strokePaint.setAntiAlias(true);
            strokePaint.setColor(color);
            strokePaint.setStyle(Paint.Style.STROKE);
            // The stroke width is read when the Chip is created, so it reflects the density at the
            // time setChips ran.
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setAlpha(0);
        }
    }
}
