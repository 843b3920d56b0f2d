/*
 * Renders a checkbox-style form cell with three modes. Plain cells toggle between the option named
 * "Y" and the others. Family-history and includes-options cells open a radio-list dialog when
 * unchecked and clear back to the empty-text option when checked. The choice is stored in
 * field.text and in each FieldOption.selected flag. getFieldValue serializes the first selected
 * option into a map, and setFieldValue maps a stored value back to an option and the button state.
 * Taps and accessibility actions on the whole cell are routed to the check button.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.formcell.FormCellWithCheckAccessibilityDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FormCellWithCheck extends FormCellBase {

    public static String TYPE = "cellWithCheck";
    /**
     * Adds the new cell at the given index; ConstraintLayout parents also get the field's layout
     * params applied. Returns true in every case.
     */
    public static boolean create(MainActivity activity, ViewGroup parentView, Field field, int currentViewIndex) {
        FormCellWithCheck cell = new FormCellWithCheck(activity, field);
        UIFactory.Helpers.addToRootView(cell, parentView, currentViewIndex);

        if (parentView instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(activity, field);
        }

        return true;
    }

    /**
     * Set from the TDFieldOptionIncludesOptions param; selects the dialog mode and how the value
     * key is filled.
     */
    private boolean hasOptions = false;
    private boolean isFamilyHistory = false;
    private View checkButtonBorder;

    public FormCellWithCheck(final MainActivity activity, final Field field) {
        super(activity, field);

        if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
            isFamilyHistory = true;
        }

        if (field.params.contains("TDFieldOptionIncludesOptions")) {
            hasOptions = true;
        }

        setLayoutParams();

        // The button and its id must exist before addTitleLabel, which places the title LEFT_OF
        // this id.
        checkButton = new CheckButtonImageView(activity);
        checkButton.setId(R.id.cell_check_button);
        addTitleLabel();

        if (!field.title.isEmpty()) {
            updateTitleLabel();
            if (isFamilyHistory || hasOptions) {
                titleLabel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        }

        // A square button one cell-height wide on the right, stretched to the title's top and
        // bottom so it grows with a two-line title.
        int defaultDimension = getResources().getDimensionPixelSize(R.dimen.gardafen_cell_height);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(defaultDimension, defaultDimension);
        checkButton.setBackgroundResource(R.drawable.gardafen_bg_text_field);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        if(titleLabel != null) {
            params.addRule(RelativeLayout.ALIGN_TOP, titleLabel.getId());
            params.addRule(RelativeLayout.ALIGN_BOTTOM, titleLabel.getId());
            if (!ApiInstance.isAutomatedTesting) {
                checkButton.setContentDescription(titleLabel.getText());
            }
        }
        checkButton.setLayoutParams(params);
        checkButton.setColorFilter(Color.BLACK);
        checkButton.setScaleType(ImageView.ScaleType.CENTER);
        addView(checkButton);

        // A vertical separator lying on the button's left edge, recolored together with the
        // borders in setHighlighted.
        checkButtonBorder = new View(activity);
        params = new RelativeLayout.LayoutParams(
                getResources().getDimensionPixelOffset(R.dimen.gardafen_general_separator),
                activity.pixDimen(R.dimen.gardafen_cell_height));
        params.addRule(RelativeLayout.ALIGN_LEFT, checkButton.getId());
        if(titleLabel != null) {
            params.addRule(RelativeLayout.ALIGN_TOP, titleLabel.getId());
            params.addRule(RelativeLayout.ALIGN_BOTTOM, titleLabel.getId());
        }
        checkButtonBorder.setLayoutParams(params);
        checkButtonBorder.setBackgroundColor(getResources().getColor(R.color.secondaryGrayColor));
        addView(checkButtonBorder);

        // Both borders come after the title because the bottom border aligns to the title label.
        addTopBorder();
        addBottomBorder();

        // Starts checked when an option named "Y" has the same text as field.text; e.g. field.text
        // "Yes" with the option {name "Y", text "Yes"} shows the tick.
        for (FieldOption fo : field.options) {
            if (fo.text.equals(field.text) && fo.name.equals("Y")) {
                checkButton.setImageResource(R.drawable.icn_ok);
                checkButton.setSelected(true);
            }
        }

        // Plain cells toggle at once; option and family-history cells go through the dialog.
        if (!isFamilyHistory && !hasOptions) {
            checkButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleButtonSelection();
                }
            });
        } else {
            checkButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleButtonSelectionWithOptions();
                }
            });
        }

        // The children are hidden from accessibility so the cell is announced as one node, and
        // cell clicks are forwarded to the button's listener.
        checkButton.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        titleLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

        checkButton.setLabelFor(getId());
        checkButton.setFocusable(false);
        titleLabel.setFocusable(false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                checkButton.callOnClick();
            }
        });

        ViewCompat.setAccessibilityDelegate(this,new FormCellWithCheckAccessibilityDelegate(this,titleLabel,checkButton));
    }

    protected void showOptions()
    {
        // show() is called before findViewById so the dialog's content view is in place for the
        // lookups.
        Dialog optionsDialog = mainAct.createOptionsDialog();
        optionsDialog.show();
        TextView dialogTitle = (TextView) optionsDialog.findViewById(R.id.dialog_title);
        if (isFamilyHistory) {
            dialogTitle.setText(ApiInstance.activityHelper.getLocalizedString("Who has %s history in your family?", field.title));
        } else if (hasOptions) {
            if (field.placeholder != null && !field.placeholder.isEmpty()) {

                String placeholder = field.placeholder;
                // The placeholder may embed the title; e.g. "Select %@" with title "Diabetes"
                // becomes "Select diabetes".
                if (placeholder.contains("%@")) {
                    placeholder = placeholder.replace("%@", field.title.toLowerCase(Locale.ENGLISH));
                }
                dialogTitle.setText(placeholder);
            }
        }

        TextView cancelText = (TextView) optionsDialog.findViewById(R.id.dialog_cancel);
        cancelText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mainAct.dismissOptionsDialog();
            }
        });

        RadioGroup radioGroup = (RadioGroup) optionsDialog.findViewById(R.id.dialog_radio_group);
        for (final FieldOption fo: field.options) {
            // Empty-text options stand for the unchecked state, so they get no radio button.
            if (fo.text.equals("")) {
                continue;
            }
            final RadioButton button = Misc.createRadioButton(mainAct);
            button.setText(ApiInstance.activityHelper.getLocalizedString(fo.text));
            button.setTextColor(getResources().getColor(R.color.dialog_button_text));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing an option stores its text, redraws the subtitle, ticks the button
                    // and makes this option the only selected one before closing.
                    field.text = fo.text;
                    updateTitleLabel();

                    button.setChecked(true);
                    checkButton.setImageResource(R.drawable.icn_ok);
                    checkButton.setSelected(true);
                    for (FieldOption tmp : field.options) {
                        tmp.selected = false;
                    }
                    fo.selected = true;
                    mainAct.dismissOptionsDialog();
                }
            });
            radioGroup.addView(button);
            // Re-checks the previous choice when the dialog is reopened.
            if (fo.selected) {
                button.setChecked(true);
            }
        }

        optionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                // With TalkBack on, refreshes the button description to the updated title and
                // moves accessibility focus back to it.
                if(!ApiInstance.isAutomatedTesting && ApiInstance.isTalkbackEnabled()) {

                    checkButton.setContentDescription(titleLabel.getText());
                    checkButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    checkButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        });
    }

    /**
     * Unchecked cells change only when a radio option is picked, so cancelling leaves them
     * unchecked; checked cells clear the text and select the empty-text option.
     */
    protected void toggleButtonSelectionWithOptions() {
        if (!checkButton.isSelected()) {
            showOptions();
        }
        else {
            field.text = "";
            checkButton.setImageResource(android.R.color.transparent);
            checkButton.setSelected(false);
            for (FieldOption option : field.options) {
                if (option.text.equals("")) {
                    option.selected = true;
                } else {
                    option.selected = false;
                }
            }
            this.updateTitleLabel();
        }
    }

    protected void updateTitleLabel() {

        if (titleLabel == null) {
            return;
        }

        // The title is upper-cased and spans the body typeface across its whole length.
        SpannableStringBuilder regularTitle = new SpannableStringBuilder(field.title.toUpperCase());
        regularTitle.setSpan (new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface()), 0, regularTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!field.text.isEmpty() && isFamilyHistory) {
            int startIndex = regularTitle.length();
            // Family-history cells add a localized second line in the light typeface; e.g.
            // "ASTHMA" plus "\nRelationship: Mother".
            String addedText = "\n" + ApiInstance.activityHelper.getLocalizedString("Relationship") + ": " + ApiInstance.activityHelper.getLocalizedString(field.text);
            regularTitle.append(addedText);
            regularTitle.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().inLight().getTypeface()), startIndex, startIndex + addedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else if (!field.text.isEmpty() && hasOptions) {
            int startIndex = regularTitle.length();
            // Option cells append the raw chosen text as a light second line.
            String addedText = "\n" + field.text;
            regularTitle.append(addedText);
            regularTitle.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().inLight().getTypeface()), startIndex, startIndex + addedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The font is set on the view first; the spans then override the typeface for their
        // ranges.
        TDFont.setFont(titleLabel, TDFonts.formCellSubtitleFont());
        titleLabel.setText(regularTitle);
    }

    protected void toggleButtonSelection()
    {
        // Checking selects just the "Y" option; unchecking selects every other option. Each change
        // is also announced for accessibility.
        if(!checkButton.isSelected()) {
            checkButton.setImageResource(R.drawable.icn_ok);
            checkButton.setSelected(true);
            for (FieldOption option : field.options) {
                if (option.name.equals("Y")) {
                    option.selected = true;
                } else {
                    option.selected = false;
                }
            }
            announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("%s checked",field.title));
        } else {
            checkButton.setImageResource(android.R.color.transparent);
            checkButton.setSelected(false);
            for (FieldOption option : field.options) {
                if (option.name.equals("Y")) {
                    option.selected = false;
                } else {
                    option.selected = true;
                }
            }
            announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("%s not checked",field.title));
        }
    }

    @Override
    public HashMap<String, Object> getFieldValue() {
        String skey;
        HashMap<String, Object> result = new HashMap<>();

        for (FieldOption option : field.options) {
            if (option.selected) {
                // The secondary key replaces "_ids" with "s"; e.g. "relation_ids" becomes
                // "relations".
                skey = field.name.replace("_ids", "s");

                result.put(field.name, option.value);
                // A bracketed value is split at its first comma into a two-element list that
                // replaces the string; e.g. "[3,7]" gives ["3", "7"].
                if (option.value.contains("[")) {
                    ArrayList<String> array = new ArrayList<>();
                    array.add(option.value.substring(1, option.value.indexOf(",")));
                    array.add(option.value.substring(option.value.indexOf(",") + 1, option.value.length() - 1));
                    result.put(field.name, array);
                }

                // Option cells store the value under the secondary key too; all other cells store
                // the option's display text there.
                if (field.params.contains("TDFieldOptionIncludesOptions"))
                {
                    result.put(skey, option.value);
                    if (option.value.contains("[")) {
                        ArrayList<String> array = new ArrayList<>();
                        array.add(option.value.substring(1, option.value.indexOf(",")));
                        array.add(option.value.substring(option.value.indexOf(",") + 1, option.value.length() - 1));
                        result.put(skey, array);
                    }
                }
                else {
                    result.put(skey, option.text);
                }


                break;
            }
        }
        return result;
    }

    @Override
    public void setFieldValue(Object value) {

        // Only a map holding an entry under field.name is applied; any other input leaves the cell
        // unchanged.
        if (!(value instanceof HashMap))
            return;

        HashMap<String, Object> map = (HashMap<String, Object>)value;
        String findValue;
        value = map.get(field.name);

        if (value == null)
            return;

        if (value instanceof ArrayList) {

            ArrayList list = (ArrayList) value;
            // A list is joined back into the bracketed form the options use; e.g. ["3", "7"] gives
            // "[3,7]", and entries that are not strings are dropped.
            StringBuilder sb = new StringBuilder("[");

            for (int i = 0; i < list.size(); i++) {
                Object entry = list.get(i);
                if (entry instanceof String){
                    sb.append((String)entry);
                    if (i != list.size() - 1) {
                        sb.append(",");
                    }
                }

            }
            sb.append("]");
            findValue = sb.toString();
        } else if (value instanceof String) {
            findValue = (String) value;
        } else {
            // Values that are neither a list nor a string are ignored.
            return;
        }

        // The first option whose value matches sets field.text; if none matches, nothing changes.
        for (FieldOption option : field.options) {
            if (option.value.equals(findValue)) {
                field.text = option.text;
                // Option and family-history cells redraw the title so the chosen text shows as a
                // second line.
                if (field.params.contains("TDFieldOptionIncludesOptions") || field.params.contains("TDFieldOptionIsFamilyHistory"))
                {
                    if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
                        updateTitleLabel();
                    }
                    else {
                        updateTitleLabel();
                    }

                }

                // Plain check cells are checked only when the matched option is named "Y".
                boolean answer = (hasOptions || isFamilyHistory) ? field.text.length() > 0 : option.name.equals("Y");
                // In option modes any non-empty text counts as checked.
                checkButton.setSelected(answer);

                if (answer)
                {
                    checkButton.setImageResource(R.drawable.icn_ok);
                    checkButton.setSelected(true);
                }
                else
                {
                    checkButton.setImageResource(android.R.color.transparent);
                    checkButton.setSelected(false);
                }

                for (FieldOption option2 : field.options)
                {
                    // Selection is recomputed by text, so every option sharing the matched text is
                    // marked selected.
                    option2.selected = field.text.equals(option2.text);
                }

                break;
            }
        }

    }

    @Override
    public void conditionalFieldAction() {

    }

    @Override
    protected void setHighlighted(boolean isHighlighted) {
        super.setHighlighted(isHighlighted);
        int borderColor = getBorderColor(isHighlighted);
        checkButtonBorder.setBackgroundColor(borderColor);
    }

}
