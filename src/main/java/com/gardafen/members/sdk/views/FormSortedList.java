/*
 * Keeps one piece of state, sortedOptions, which the move buttons, setFieldValue and
 * onConfigurationChanged reorder or reread before calling showRows, and which getFieldValue turns
 * into the value. The constructor sets field.view before create adds the view to the root and
 * applies the field's layout params.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.ArrayList;
import java.util.List;

/**
 * Form field that lets the user put the field's options in order, moving each row up or down.
 * Its value is the list of option values in the order shown.
 */
public final class FormSortedList extends LinearLayout implements FieldValueHandler {
    public static String TYPE = "sortedList";

    private final Field field;
    private final ArrayList<FieldOption> sortedOptions;
    private final LinearLayout rows;

    public static boolean create(Context context, ViewGroup rootView, Field field, int index, BaseViewController viewController) {
        FormSortedList view = new FormSortedList(context, field);
        UIFactory.Helpers.addToRootView(view, rootView, index);
        UIFactory.Helpers.applyFieldLayoutParams(context, field);
        return true;
    }

    public FormSortedList(Context context, Field field) {
        super(context);
        this.field = field;
        field.view = this;
        // A new list, so reordering rows never changes the order of field.options itself.
        sortedOptions = new ArrayList<>(field.options);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (!field.title.isEmpty()) {
            TextView title = new TextView(context);
            title.setText(field.title);
            TDFont.setFont(title, TDFonts.fieldTitleLabelFont());
            addView(title);
        }
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        addView(rows);
        showRows();
    }

    /**
     * Rebuilds every row instead of moving two, because each row's number and which of its buttons
     * are enabled depend on its position; after a swap of rows 1 and 2 both labels must show new
     * numbers.
     */
    private void showRows() {
        rows.removeAllViews();
        int padding = getResources().getDimensionPixelSize(R.dimen.gardafen_general_half_horizontal_margin);
        for (int i = 0; i < sortedOptions.size(); i++) {
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = new TextView(getContext());
            label.setText((i + 1) + ". " + sortedOptions.get(i).text);
            label.setTextColor(Color.BLACK);
            TDFont.setFont(label, TDFonts.fieldBodyFont());
            // Width 0 with weight 1 gives the label all space left over, so the two buttons sit at
            // the row's end.
            row.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            row.addView(moveButton(i, -1, "\u25B2", "Move up"));
            row.addView(moveButton(i, 1, "\u25BC", "Move down"));
            row.setPadding(0, padding, 0, padding);
            rows.addView(row);
        }
    }

    /**
     * A button that swaps row index with its neighbour in direction step; none at the list's ends.
     */
    private TextView moveButton(final int index, final int step, String symbol, String description) {
        TextView button = new TextView(getContext());
        int padding = getResources().getDimensionPixelSize(R.dimen.gardafen_general_half_horizontal_margin);
        button.setPadding(padding, 0, padding, 0);
        // At the list's ends the button is returned disabled and without text; it still takes its
        // padding's width in the row. For example, row 0 with step -1 gives other = -1.
        final int other = index + step;
        if (other < 0 || other >= sortedOptions.size()) {
            button.setEnabled(false);
            return button;
        }
        button.setText(symbol);
        // The localized action is followed by the option text, so each button names the option it
        // moves.
        button.setContentDescription(ApiInstance.activityHelper.getLocalizedString(description) + " " + sortedOptions.get(index).text);
        button.setOnClickListener(v -> {
            // List.set returns the element it replaced, so one line swaps the pair: [A, B, C] with
            // index 0 and other 1 becomes [B, A, C].
            sortedOptions.set(other, sortedOptions.set(index, sortedOptions.get(other)));
            showRows();
        });
        return button;
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public Object getFieldValue() {
        ArrayList<String> values = new ArrayList<>();
        for (FieldOption option : sortedOptions) {
            values.add(option.value);
        }
        return values;
    }

    /**
     * A list of option values puts those options first, in that order; the others follow as
     * they were.
     */
    @Override
    public void setFieldValue(Object value) {
        // Anything but a List is ignored and the current order stays.
        if (!(value instanceof List)) return;
        ArrayList<FieldOption> ordered = new ArrayList<>();
        for (Object optionValue : (List<?>) value) {
            for (FieldOption option : sortedOptions) {
                // Each option is placed at most once, so repeated values in the list add nothing
                // more, and options whose value is null never match and land among the rest. With
                // options A(x), B(y), C(z) and the value [z, x], ordered becomes [C, A, B].
                if (option.value != null && option.value.equals(optionValue) && !ordered.contains(option)) {
                    ordered.add(option);
                }
            }
        }
        for (FieldOption option : sortedOptions) {
            if (!ordered.contains(option)) ordered.add(option);
        }
        // The list is refilled in place because the field holding it is final.
        sortedOptions.clear();
        sortedOptions.addAll(ordered);
        showRows();
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public void conditionalFieldAction() {
    }

    @Override
    public void onConfigurationChanged() {
        // Rows are rebuilt so they read their padding from the resources again.
        showRows();
    }
}
