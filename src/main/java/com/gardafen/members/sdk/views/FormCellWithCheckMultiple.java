/*
 * Builds a check-box cell that, once checked, lists one or more free-text response rows under its
 * title. The rows are stacked inside the cell with RelativeLayout top margins, and an "Add new"
 * label sits below the last row. When the field has TDFieldOptionIsFamilyHistory, each row also
 * gets a "Relationship" dropdown beside it, linked to the row through a view tag. The starting
 * value is read from field.text using "|" between rows and "/" before a relationship, and
 * getFieldValue writes the rows back in that same format. The addedFields list holds the rows in
 * on-screen order, and its size decides whether the Add and Remove labels show.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.FormTextFieldContainerAccessibilityDelegate;
import com.gardafen.members.sdk.utils.accessibility.formcell.FormCellWithCheckMultipleAccessibilityDelegate;
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;

/**
 * This is "Any that apply" dynamic check box field with all the response options added separately .
 */
final public class FormCellWithCheckMultiple extends FormCellWithCheck {
    public static String TYPE = "cellWithCheckMultiple";

    /**
     * Letter spacing shared by the Remove labels and by the row labels styled in
     * setRegularFontLocked.
     */
    static final float SUB_LABEL_LETTER_SPACING = 0.01f;

    /**
     * Passed to every response row's FormTextFieldContainer; relationship dropdowns get null
     * instead.
     */
    private BaseViewController controller;
    private FormTextLabel addButton;
    /**
     * Response rows in display order. The last entry is the anchor the add button is placed below,
     * and the list size drives the remove, add and toggle logic.
     */
    private List<FormTextFieldContainer> addedFields = new ArrayList<>();
    /**
     * Separator under the add button. It is made visible only when the field is marked
     * TDFieldOptionIsLast and at least one row exists.
     */
    private View lastViewBorder;

    private int horizontalMargin;
    private int innerSideMargin;

    /**
     * Inserts the new cell into rootView at index and applies the field's layout params only for a
     * ConstraintLayout parent. It returns true on every path.
     */
    public static boolean create(MainActivity mainAct, ViewGroup rootView, Field field, int index, BaseViewController controller) {
        FormCellWithCheckMultiple row = new FormCellWithCheckMultiple(mainAct, controller, field);
        UIFactory.Helpers.addToRootView(row, rootView, index);
        if (rootView instanceof ConstraintLayout)
        {
            UIFactory.Helpers.applyFieldLayoutParams(mainAct, field);
        }
        return true;
    }

    /**
     * Order matters here: the add button must exist before addLastViewBorder anchors to its id,
     * and rows are built from field.text before that text is cleared.
     */
    public FormCellWithCheckMultiple(MainActivity mainAct, BaseViewController controller, Field field) {
        super(mainAct, field);
        this.controller = controller;

        horizontalMargin = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin);
        innerSideMargin = mainAct.pixDimen(R.dimen.gardafen_cell_inner_side_margin);

        String addNewText = ApiInstance.activityHelper.getLocalizedString("Add new");

        Field addButtonInfo = new Field();
        addButtonInfo.params.add("TDFieldOptionBold");
        addButtonInfo.params.add("TDFieldOptionAdjustIcon");
        addButtonInfo.name = "addNewResponse";
        addButtonInfo.title = addNewText;
        addButtonInfo.accessibilityLabel = createAccessibilityText(addNewText, field.title);
        addButtonInfo.type = "text";
        addButtonInfo.color = "green";
        addButtonInfo.image = "icn-add-white";
        addButtonInfo.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                addResponseField();
            }
        };

        addButton = new FormTextLabel(mainAct, addButtonInfo);
        // Kept hidden until handleAddNewButton sees at least one response row.
        addButton.setVisibility(View.GONE);
        addView(addButton);

        addLastViewBorder();
        // An empty field.text creates no rows and leaves the check button as the base class set
        // it.
        setUpResponseFields(field.text);

        field.text = "";
        updateTitleLabel();

        // The cell itself is the accessibility node. The check button and title are hidden from
        // accessibility and described through the delegate instead.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        checkButton.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        titleLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        ViewCompat.setAccessibilityDelegate(this, new FormCellWithCheckMultipleAccessibilityDelegate(this, titleLabel, checkButton));
    }

    /**
     * The add button's id is assigned here because the border's BELOW rule refers to it. INVISIBLE
     * rather than GONE keeps the separator's height reserved.
     */
    private void addLastViewBorder()
    {
        addButton.setId(R.id.cell_multi_add_button_key);

        lastViewBorder = new View(mainAct);
        RelativeLayout.LayoutParams bottomViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.gardafen_general_separator));
        bottomViewParams.addRule(RelativeLayout.BELOW, addButton.getId());
        lastViewBorder.setLayoutParams(bottomViewParams);
        lastViewBorder.setBackgroundColor(getResources().getColor(R.color.secondaryGrayColor));
        lastViewBorder.setVisibility(View.INVISIBLE);

        addView(lastViewBorder);
    }

    /**
     * Refuses to add a row while any existing row or relationship field is invalid; isValid also
     * marks those with an error. The new row's index equals the current count, so with two rows it
     * gets index 2. The new row then takes focus and the soft keyboard is shown.
     */
    private void addResponseField()
    {
        if (!isValid())
        {
            return;
        }

        FormTextFieldContainer addedField = addResponseFieldWithValue("", addedFields.size());

        addedField.editTextView.requestFocus();
        InputMethodManager imm = (InputMethodManager) mainAct.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(addedField.editTextView, InputMethodManager.SHOW_IMPLICIT);

        handleAddNewButton();
    }

    /**
     * Creates a row's Remove label only once and caches it in the row's tag. Later calls only make
     * the cached label visible again.
     */
    private void removeButtonForField(final FormTextFieldContainer field)
    {
        if (field.getTag(R.id.cell_multi_remove_button_key) != null)
        {
            View removeButton = (View) field.getTag(R.id.cell_multi_remove_button_key);
            removeButton.setVisibility(View.VISIBLE);
        }
        else {
            String removeText = ApiInstance.activityHelper.getLocalizedString("Remove");

            Field removeButtonInfo = new Field();
            removeButtonInfo.params.add("TDFieldOptionBold");
            removeButtonInfo.params.add("TDFieldOptionAdjustIcon");
            removeButtonInfo.name = "remove_field";
            removeButtonInfo.title = removeText;
            // The spoken label combines "Remove" with the row's own text.
            removeButtonInfo.accessibilityLabel = createAccessibilityText(removeText, field.text);
            removeButtonInfo.type = "text";
            removeButtonInfo.color = "red";
            removeButtonInfo.image = "icn-close-white";
            removeButtonInfo.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field tdField) {
                    removeResponseField(field);
                }
            };

            FormTextLabel removeButton = new FormTextLabel(mainAct, removeButtonInfo);

            TDFont.setFont(removeButton.label, TDFonts.boldFontLocked());
            removeButton.label.setLetterSpacing(SUB_LABEL_LETTER_SPACING);

            // This wrapper is inserted as the row's first child. It holds the right-aligned Remove
            // label and, below, the row's own label, so both share one line.
            RelativeLayout relativeLayout = new RelativeLayout(mainAct);
            relativeLayout.setId(R.id.gardafen_cell_multiple_relative_layout);
            relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            RelativeLayout.LayoutParams removeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            removeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            removeButton.setLayoutParams(removeParams);

            relativeLayout.addView(removeButton);

            field.addView(relativeLayout, 0);
            field.setTag(R.id.cell_multi_remove_button_key, removeButton);
            // Screen readers reach the Remove label after the row it belongs to.
            AccessibilityUtils.onInitializeAccessibilityNodeInfo(removeButton, (host, info) -> {
                info.setTraversalAfter(field);
                return Unit.INSTANCE;
            });
            FormTextLabelTextView labelView = field.labelView;

            if (labelView != null)
            {
                field.removeView(labelView);
                relativeLayout.addView(field.labelView);
            }

        }
    }

    /**
     * Every row's top margin is the running sum of the rows above it, so each child after the
     * removed one is shifted up by the removed row's height plus one padding. For example, with
     * padding 10, row0 has margin 10 and row1 has 10+100+10=120 when row0 is 100 px tall. Removing
     * row0 brings row1 back to 10. No shift happens when the removed view is the last child.
     */
    private void removeResponseField(FormTextFieldContainer field)
    {
        Misc.hideSoftKeyboard(mainAct);
        int index = indexOfChild(field);

        if (index != -1) {
            int count = getChildCount();
            int indexFromLast = count - index;

            if (indexFromLast != 1) {
                for (int i = index + 1; i < count; i++) {
                    View loopView = getChildAt(i);

                    if (loopView != addButton && loopView != lastViewBorder) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loopView.getLayoutParams();

                        layoutParams.topMargin -= mainAct.pixDimen(R.dimen.gardafen_text_field_bottom_padding);
                        layoutParams.topMargin -= field.getMeasuredHeight();
                    }
                }
            }

            // The row's relationship field sits just before it, outside the shift loop, so it is
            // removed separately here.
            removeView(field);
            removeFamilyField(field);
            addButton.requestFocus();
        }

        if (addedFields.contains(field)) {
            addedFields.remove(field);
        }

        // When only one row remains, its Remove label is hidden; the check button is left as it
        // is.
        if (addedFields.size() == 1)
        {
            FormTextFieldContainer firstField = addedFields.get(0);

            FormTextLabel removeButton = (FormTextLabel) firstField.getTag(R.id.cell_multi_remove_button_key);
            if (removeButton != null)
            {
                removeButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Removes the relationship field stored in the row's tag, but only if it is still a child of
     * this cell.
     */
    private void removeFamilyField(FormTextFieldContainer field)
    {
        Object fieldObj = field.getTag(R.id.cell_multi_family_field_key);

        if (fieldObj != null && fieldObj instanceof FormTextFieldContainer)
        {
            FormTextFieldContainer familyField = (FormTextFieldContainer) fieldObj;

            if (indexOfChild(familyField) != -1)
            {
                removeView(familyField);
            }
        }
    }

    /**
     * Checks every row and its relationship field without stopping at the first failure, so all
     * invalid ones show an error. It returns true when there are no rows.
     */
    public boolean isValid() {
        checkButton.isSelected();
        boolean isValid = true;

        for (FormTextFieldContainer field : addedFields)
        {
            if (!field.isValid())
            {
                field.setErrorStatus();
                isValid = false;
            }

            Object familyFieldObj = field.getTag(R.id.cell_multi_family_field_key);

            if (familyFieldObj != null &&
                    familyFieldObj instanceof FormTextFieldContainer)
            {
                FormTextFieldContainer familyField = (FormTextFieldContainer) familyFieldObj;

                if (!familyField.isValid())
                {
                    familyField.setErrorStatus();
                    isValid = false;
                }
            }
        }

        return isValid;
    }

    /**
     * A value like "a|b" produces two rows at indexes 0 and 1, and the check button is shown as
     * selected.
     */
    private void setUpResponseFields(String fieldValue)
    {
        if (fieldValue.isEmpty()) {
            return;
        }

        checkButton.setSelected(true);
        checkButton.setImageResource(R.drawable.icn_ok);

        String[] values = fieldValue.split("\\|");
        for (int i = 0; i < values.length; i++) {
            String str = values[i];

            addResponseFieldWithValue(str, i);
        }

        handleAddNewButton();
    }

    /**
     * With no rows, the add button is hidden, and the border is hidden too for a last field.
     * Otherwise the newest row gets the cell_multi_row_last id, so the add button is laid out
     * right-aligned below it.
     */
    private void handleAddNewButton()
    {
        if (addedFields.size() == 0) {
            addButton.setVisibility(View.GONE);

            if (field.params.contains("TDFieldOptionIsLast")) {
                lastViewBorder.setVisibility(View.INVISIBLE);
            }

            return;
        }

        addButton.setVisibility(View.VISIBLE);

        if (field.params.contains("TDFieldOptionIsLast")) {
            lastViewBorder.setVisibility(View.VISIBLE);
        }

        FormTextFieldContainer lastField = addedFields.get(addedFields.size() - 1);
        lastField.setId(R.id.cell_multi_row_last);

        RelativeLayout.LayoutParams addParams = (RelativeLayout.LayoutParams) addButton.getLayoutParams();

        addParams.rightMargin = horizontalMargin - 0;
        addParams.bottomMargin = mainAct.pixDimen(R.dimen.gardafen_text_field_bottom_padding);
        addParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addParams.addRule(RelativeLayout.BELOW, lastField.getId());
    }

    /**
     * For family-history fields, "x/y" yields response x and relationship y. A value that splits
     * into one part or more than two, such as "y" or "a/b/c", uses the first part as the
     * relationship and leaves the response empty.
     */
    private FormTextFieldContainer addResponseFieldWithValue(String val, int index) {
        String familyHealthValue = "";

        // Parse out family history value
        if (field.params.contains("TDFieldOptionIsFamilyHistory") &&
                !val.isEmpty())
        {
            String[] values = val.split("\\/");

            if (values.length == 2)
            {
                val = values[0];
                familyHealthValue = values[1];
            }
            else if (values.length > 0)
            {
                familyHealthValue = values[0];
                val = "";
            }
        }

        FormTextFieldContainer addedField = new FormTextFieldContainer(mainAct, controller, val, field.placeholder);
        setRegularFontLocked(addedField.labelView);
        addedField.labelView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        addedField.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

        if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
            addedField.field.params.add("TDFieldOptionTwoThirdsSize");
        }

        // Top offset is one padding plus each existing row's measured height plus padding. With
        // padding 10 and two 100 px rows, this gives 10+110+110=230.
        int yOffset = mainAct.pixDimen(R.dimen.gardafen_text_field_bottom_padding);

        // Going from one row to two, the first row now needs a remove button. It is measured again
        // with it, so the offset below takes that line into account.
        if (addedFields.size() == 1)
        {
            removeButtonForField(addedFields.get(0));
            addedFields.get(0).measure(View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, 0));
        }

        if (addedFields.size() > 0) {
            for (View view : addedFields)
            {
                yOffset += view.getMeasuredHeight();
                yOffset += mainAct.pixDimen(R.dimen.gardafen_text_field_bottom_padding);
            }
        }

        // Inserted just before the add button, so the add button and border always stay after the
        // rows.
        addView(addedField, indexOfChild(addButton));

        LinearLayout familyHealthField = null;

        if (field.params.contains("TDFieldOptionIsFamilyHistory"))
        {
            familyHealthField = familyTextFieldWithValue(familyHealthValue, index);
            familyHealthField.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

            // The relationship field goes directly before its row, gets the same top offset and
            // sits on the left. The row is aligned right whenever a relationship field exists.
            addView(familyHealthField, indexOfChild(addedField));
            RelativeLayout.LayoutParams familyParams = (RelativeLayout.LayoutParams) familyHealthField.getLayoutParams();
            familyParams.topMargin = yOffset;
            familyParams.leftMargin = innerSideMargin;

            if (bottomBorder != null) {
                familyParams.addRule(RelativeLayout.BELOW, bottomBorder.getId());
            }

            addedField.setTag(R.id.cell_multi_family_field_key, familyHealthField);
        }

        RelativeLayout.LayoutParams addedParams = (RelativeLayout.LayoutParams) addedField.getLayoutParams();
        addedParams.topMargin = yOffset;
        addedParams.rightMargin = innerSideMargin;

        if (bottomBorder != null) {
            addedParams.addRule(RelativeLayout.BELOW, bottomBorder.getId());
        }

        if (familyHealthField != null) {
            addedParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        // The row is measured at full screen width (EXACTLY) with unspecified height (mode 0). A
        // later call then reads a valid getMeasuredHeight when computing the next offset.
        int widthMeasureSpec = getResources().getDisplayMetrics().widthPixels;
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(widthMeasureSpec, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);

        // A new row gets a Remove label only when other rows already exist. The first row receives
        // its label at the earlier step, once a second row is added.
        if (addedFields.size() != 0)
        {
            removeButtonForField(addedField);
        }

        addedField.measure(widthMeasureSpec, heightMeasureSpec);

        addedField.editTextView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        addedFields.add(addedField);

        return addedField;
    }

    /**
     * Joins the action and the description with a space, for example "Add new" followed by the
     * field title.
     */
    private String createAccessibilityText( String buttonOperation, String fieldDescription) { return String.format("%s %s", buttonOperation, fieldDescription); }

    /**
     * Forces the locked regular font, the shared letter spacing and a single line on row and
     * dropdown labels.
     */
    static void setRegularFontLocked(TextView textView)
    {
        TDFont.setFont(textView, TDFonts.regularFontLocked());
        textView.setLetterSpacing(SUB_LABEL_LETTER_SPACING);
        textView.setLines(1);
    }

    /**
     * Builds the relationship dropdown from the parent field's options. Each option shows the
     * localized text but keeps the raw text as its value.
     */
    private FormTextFieldContainer familyTextFieldWithValue(String familyVal, int index)
    {
        Field field = new Field();

        field.name = "additionalRelationship";
        field.type = "formTextField";
        field.title = ApiInstance.activityHelper.getLocalizedString("Relationship");
        field.params.add("TDFieldOptionThirdSize");

        for (int i = 0; i < this.field.options.size(); i++) {
            FieldOption option = new FieldOption();
            option.text = ApiInstance.activityHelper.getLocalizedString(this.field.options.get(i).text);
            option.value = this.field.options.get(i).text;

            field.options.add(option);
        }

        FormTextFieldContainer relationshipContainer = new FormTextFieldContainer(mainAct, null, field);
        setRegularFontLocked(relationshipContainer.labelView);
        relationshipContainer.labelView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

        ImageView downArrow = relationshipContainer.downArrow;

        // Only when all four parts exist, the arrow's left margin is removed. The error view is
        // then shifted and the status container narrowed by the same amount, and the dropdown's
        // padding is cleared.
        if (downArrow != null &&
                relationshipContainer.statusContainer != null &&
                relationshipContainer.dropDown != null &&
                relationshipContainer.errorView != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) downArrow.getLayoutParams();
            int imageLeftMargin = layoutParams.leftMargin;
            layoutParams.leftMargin = 0;

            FrameLayout.LayoutParams errorParams = (FrameLayout.LayoutParams) relationshipContainer.errorView.getLayoutParams();
            errorParams.leftMargin -= imageLeftMargin;

            LinearLayout.LayoutParams statusParams = (LinearLayout.LayoutParams) relationshipContainer.statusContainer.getLayoutParams();
            statusParams.width -= imageLeftMargin;

            relationshipContainer.dropDown.setPadding(0, 0, 0, 0);
        }

        // Set selection

        for (int i = 0; i < this.field.options.size(); i++) {
            FieldOption option = this.field.options.get(i);

            if (option.text.equals(familyVal))
            {
                relationshipContainer.setDropdownSelection(i);
                break;
            }
        }

        AccessibilityDelegateCompat delegate = ViewCompat.getAccessibilityDelegate(relationshipContainer);

        // Rows after the first get their 1-based position as an extra description, so index 2
        // gives "3"; the first row gets none.
        if (delegate instanceof FormTextFieldContainerAccessibilityDelegate && index > 0)
        {
            ((FormTextFieldContainerAccessibilityDelegate) delegate).setAdditionalDescription(String.valueOf(index + 1));
        }

        return relationshipContainer;
    }

    /**
     * Checking with no rows adds one blank row; with no rows isValid is true, so the add always
     * proceeds. Toggling while rows exist removes them all.
     */
    @Override
    protected void toggleButtonSelection() {
        super.toggleButtonSelection();

        if (addedFields.size() == 0) {
            addResponseField();
        } else {
            removeAllResponseFields();
        }
    }

    /**
     * With no rows this behaves like a normal toggle. Otherwise it clears the rows and unchecks
     * the button directly, without calling the base toggle.
     */
    @Override
    protected void toggleButtonSelectionWithOptions() {
        if (addedFields.size() == 0) {
            toggleButtonSelection();
        } else {
            removeAllResponseFields();

            checkButton.setImageResource(android.R.color.transparent);
            checkButton.setSelected(false);
        }
    }

    /**
     * Each row's relationship field is removed before the row. The list is cleared only after the
     * loop, so iteration is not disturbed.
     */
    private void removeAllResponseFields()
    {
        Misc.hideSoftKeyboard(mainAct);

        for (FormTextFieldContainer addedField : addedFields) {
            removeFamilyField(addedField);

            if (indexOfChild(addedField) != -1)
            {
                removeView(addedField);
            }
        }

        addedFields.clear();

        addButton.setVisibility(View.GONE);
    }

    /**
     * When the box is unchecked, every option with empty text is marked selected. When checked,
     * only the first option with non-empty text is marked and the loop stops. No option is
     * unmarked here.
     */
    @Override
    public HashMap<String, Object> getFieldValue() {
        // Make sure field is selected if checkbox is set
        for(FieldOption opt : field.options)
        {
            if (opt.text.isEmpty()) {
                if (!checkButton.isSelected())
                {
                    opt.selected = true;
                }
            }
            else if (checkButton.isSelected())
            {
                opt.selected = true;
                break;
            }
        }

        HashMap<String, Object> parameters = super.getFieldValue();

        String response = "";

        // Serializes in the same format setUpResponseFields parses. For example, rows "x" and "z"
        // with relationships "y" and "w" give "x/y|z/w", and no rows give an empty string.
        for (int i = 0; i < addedFields.size(); i++)
        {
            FormTextFieldContainer addedField = addedFields.get(i);

            if (i != 0) {
                response += "|";
            }

            String familyResponse = "";

            if (field.params.contains("TDFieldOptionIsFamilyHistory"))
            {
                Object familyFieldObj = addedField.getTag(R.id.cell_multi_family_field_key);

                if (familyFieldObj != null && familyFieldObj instanceof FormTextFieldContainer)
                {
                    FormTextFieldContainer familyField = (FormTextFieldContainer) familyFieldObj;

                    familyResponse = "/" + familyField.getFieldValue();
                }
            }

            response += addedField.getFieldValue() + familyResponse;
        }

        // The key is the field name with "_ids" replaced by "s", so "item_ids" becomes "items".
        parameters.put(field.name.replace("_ids", "s"), response);
		
        return parameters;
    }

    /**
     * Forwards configuration changes to every direct child that implements FieldValueHandler.
     */
    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();

        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);

            if (child instanceof FieldValueHandler)
            {
                FieldValueHandler handler = (FieldValueHandler) child;
                handler.onConfigurationChanged();
            }
        }
    }
}
