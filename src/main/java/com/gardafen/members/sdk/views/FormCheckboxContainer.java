/*
 * Builds a vertical checkbox group for one form field and converts its state to and from the value
 * the form reads and writes. The constructor adds an optional title, an optional divider and then
 * one CheckBoxFieldButton per field option, linking each button to its option through fo.view and
 * the optionFields map. getFieldValue and setFieldValue use those links to produce or apply a list
 * of checked texts, an agreement map, or a per-option Y/N map, depending on the field's params.
 * The option buttons call didSelectCheckbox on this container, and the form uses isValid,
 * allSelected and setErrorStatus for validation.
 */
package com.gardafen.members.sdk.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FormCheckboxContainer extends LinearLayout implements FieldValueHandler {

    public static String TYPE = "formCheckboxContainer";
    MainActivity activity;
    private Field field;
    private FormTextLabelTextView labelView;
    IFieldControllerActions controller;
    /**
     * Reassigned on every pass of setFieldOptions, so it ends up holding the button created last;
     * the agreement branch of getFieldValue reads its state.
     */
    private CheckBoxFieldButton checkbox;

    /**
     * Keyed by option name, so two options with the same name leave only the later button here,
     * while loops over field.options still reach both.
     */
    public Map<String, CheckBoxFieldButton> optionFields =new HashMap<>();

    /**
     * Returns whatever addFieldWithParams reports; layout params are applied after the view has
     * been added to the root.
     */
    public static boolean create(MainActivity context,  ViewGroup rootView, Field field, int index, IFieldControllerActions fieldControllerActions) {
        FormCheckboxContainer view = new FormCheckboxContainer(context, field, fieldControllerActions);
        boolean result = UIFactory.Helpers.addFieldWithParams(context, rootView, index, view, field);
        UIFactory.Helpers.applyFieldLayoutParams(context, field);
        return result;
    }

    public FormCheckboxContainer(final MainActivity activity, final Field field, IFieldControllerActions controller) {
        super(activity);
        this.activity = activity;
        this.field = field;
        this.controller = controller;
        // Registering the container on the field is what makes the instanceof check in the
        // agreement branch of getFieldValue pass.
        field.view = this;

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(-1, -2));

        if ( !field.title.isEmpty() && !field.params.contains("TDFieldOptionHideTitle")  ) {
            labelView = new FormTextLabelTextView(activity);
            labelView.setText(field.title);
            setTextSize();
            labelView.setTextColor(ColorUtils.colorForColorString(activity, "darkGray"));
            addView(labelView);

            LayoutParams paramTitle = new LayoutParams(-1, -2);
            paramTitle.bottomMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_checkbox_title_bottom_margin);
            labelView.setLayoutParams(paramTitle);
        }

        //sets separator above the options
        if (field.params.contains("TDFieldOptionHasBottomDivider")) {
            // The gap below this top divider is the bottom-margin dimension when there are no
            // dividers between items, and the shared vertical-margin dimension when there are.
            int size = !field.params.contains("TDFieldOptionShowDividerBetweenItems")?
                    getResources().getDimensionPixelSize(R.dimen.gardafen_checkbox_divider_bottom_margin) :
                    getResources().getDimensionPixelSize(R.dimen.gardafen_checkbox_divider_vertical_margin);
            View v = createDivider(size);
            addView(v);
        }
        setFieldOptions();

        this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    CheckBoxFieldButton createOptionView(FieldOption fo) {
        return new CheckBoxFieldButton(this, activity,  controller, fo, CheckBoxFieldButton.Mode.MODE_CHECKBOX);
    }

    void setFieldOptions() {
        for(FieldOption fo : field.options){
            // Each option is added to the layout in list order, then linked through fo.view and
            // optionFields, before its labels are set and its separator is appended.
            checkbox = createOptionView(fo);
            addView(checkbox);

            fo.view = checkbox;
            optionFields.put(fo.name, checkbox);
            checkbox.setLabels();
            setFiledOptionItemSeparator(fo);
        }
    }

    /**
     * The divider follows every option, the last one included, and takes its setting from the
     * option's own field.
     */
    protected void setFiledOptionItemSeparator(@NonNull FieldOption fo) {
        //separator between items
        if (fo.field.params.contains("TDFieldOptionShowDividerBetweenItems")) {
            int size = getResources().getDimensionPixelSize(R.dimen.gardafen_checkbox_divider_vertical_margin);
            View v2 = createDivider(size);
            addView(v2);
        }
    }

    private void setTextSize() {
        final TDFont fontNormal = TDFonts.fieldTitleLabelFont();
        TDFont.setFont(labelView, fontNormal);
    }

    @Override
    public Object getFieldValue() {
        // Example: options "news" checked and "sms" unchecked give {news=Y, sms=N}, or YES/NO with
        // TDFieldOptionReturnFullBool, or ["<news text>"] with TDFieldOptionReturnArray, which
        // collects option texts rather than names.
        HashMap<String, Object> valueMap = new HashMap<String, Object>();
        if (field.params.contains("TDFieldOptionReturnArray")) {
            ArrayList<String> list = new ArrayList<>();
            for (FieldOption fo : field.options){
                if (fo.view instanceof CheckBoxFieldButton && ((CheckBoxFieldButton) fo.view).isChecked()) {
                    list.add(fo.text);
                }
            }
            return list;
        } else if (field.params.contains("TDFieldOptionIsAgreement")
                && this.field.view instanceof FormCheckboxContainer
                && this.field.action != null && this.field.action.data != null ) {
            //agreement fields return the agreement id and its acceptance state
            HashMap<String, Object> tncValueMap = new HashMap<>();
            // The agreement id is turned into a string by concatenation; the result looks like
            // {fieldName={agreement_id="12", accepted=true}}.
            tncValueMap.put("agreement_id", "" + this.field.action.data.optInt("agreement_id"));
            tncValueMap.put("accepted", ((FormCheckboxContainer) this.field.view).checkbox.isChecked());
            valueMap = new HashMap<String, Object>();
            valueMap.put(this.field.name, tncValueMap);
            return valueMap;
        }
        // This loop casts every option view without a check, so it relies on setFieldOptions
        // having set each fo.view to a CheckBoxFieldButton.
        for (FieldOption fo: this.field.options) {
            String value = field.params.contains("TDFieldOptionReturnFullBool") ? "NO" : "N";
            if (((CheckBoxFieldButton) fo.view).isChecked()) {
                value = field.params.contains("TDFieldOptionReturnFullBool") ? "YES" : "Y";
            }
            valueMap.put(fo.name, value);
        }
        return valueMap;
    }

    @Override
    public void setFieldValue(Object value) {
        // Only map values are applied; a list in the TDFieldOptionReturnArray shape, or null,
        // changes nothing.
        if (value instanceof HashMap) {
            HashMap<String, Object> valueMap = (HashMap<String, Object>)value;
            for (Object name : ((HashMap<String, Object>)value).keySet()) {
                if (!(name instanceof String)) continue;
                Object valueForName = valueMap.get(name);
                // Any value that is not the matching "Y"/"YES" string or an agreement map with a
                // Boolean "accepted" unchecks the option.
                boolean finalValue = false;
                if (valueForName instanceof String) {
                    // The string is compared with the same form that getFieldValue writes, so "Y"
                    // is not recognised when TDFieldOptionReturnFullBool is set, and "YES" is not
                    // recognised when it is absent.
                    finalValue = ((String) valueForName).equals(field.params.contains("TDFieldOptionReturnFullBool") ? "YES" : "Y");
                } else if (valueForName instanceof HashMap) {
                    Object accepted = ((HashMap)valueForName).get("accepted");
                    if (accepted instanceof Boolean) {
                        finalValue = (boolean) accepted;
                    }
                }
                setCheckOnForOptionName(finalValue, (String) name);
            }
        }
    }

    /**
     * Only options whose button reports invalid are marked; valid ones keep their current look.
     */
    public void setErrorStatus() {
        for (FieldOption fo : field.options){
            CheckBoxFieldButton checkbox = (CheckBoxFieldButton) fo.view;
            if( !checkbox.isValid() ) {
                checkbox.setErrorStatus();
            }
        }
    }

    /**
     * Every option with a matching name is set, duplicates included; a name with no matching
     * option does nothing.
     */
    public void setCheckOnForOptionName(boolean isOn, String name) {
        for(FieldOption fo : field.options){
            if (fo.name.equals(name)) {
                if (fo.view instanceof CheckBoxFieldButton) {
                    CheckBoxFieldButton checkbox = (CheckBoxFieldButton) fo.view;
                    checkbox.setChecked(isOn);
                }
            }
        }
    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(R.dimen.gardafen_checkbox_bottom_padding);
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void conditionalFieldAction() {}

    public CheckBoxFieldButton getCheckbox() {
        return checkbox;
    }

    /**
     * At least one checked option is enough; a field with no options is never valid.
     */
    public boolean isValid() {
        for (String key : optionFields.keySet()) {
            if (optionFields.get(key).isChecked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires every button to report valid; with no options it returns true.
     */
    public boolean allSelected() {
        for (String key : optionFields.keySet()) {
            if (!optionFields.get(key).isValid()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onConfigurationChanged() {
        // The label exists only when the title was shown, so the font is reapplied only in that
        // case.
        if(labelView != null) {
            setTextSize();
        }
        for (String key : optionFields.keySet()) {
            CheckBoxFieldButton childView = optionFields.get(key);
            childView.onConfigurationChanged();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Layout params are applied again each time the view is attached, in the same way create
        // applies them after adding.
        UIFactory.Helpers.applyFieldLayoutParams(activity,  field);
    }

    /**
     * Any selection clears the error display on every option that shows one, not only on the
     * button passed in.
     */
    public void didSelectCheckbox(CheckBoxFieldButton checkBoxButton) {
        for (FieldOption fo : this.field.options) {
            if (fo.view instanceof CheckBoxFieldButton) {
                CheckBoxFieldButton f = (CheckBoxFieldButton) fo.view;
                if (f.isErrorShowing()) {
                    f.dismissErrorStatus();
                }
            }
        }
    }

    /**
     * Builds a full-width line whose height is the general separator dimension; it is hidden from
     * accessibility services and cannot take focus, so screen readers and keyboard navigation skip
     * it.
     */
    private View createDivider(int marginBottom) {
        View view = new View(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,
                getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator));
        params.bottomMargin = marginBottom;
        view.setLayoutParams(params);
        view.setBackgroundColor(getResources().getColor(R.color.secondaryGrayColor));
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        view.setFocusable(false);
        return view;
    }
}
