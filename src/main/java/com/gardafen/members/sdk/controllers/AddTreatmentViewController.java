/*
 * Builds and handles a modal form for entering or editing one treatment entry. setupScreenWithData
 * gives each switch cell a single "Y" option, wires the footer add button and, when populateDict
 * holds values, fills the form and retitles the button for saving. Tapping the button runs
 * addButtonTapped, which validates the form and collects every field value into a map keyed by
 * field name. It then hands that map to the presenting intake controller, closes the modal and
 * empties populateDict.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.HashMap;

public final class AddTreatmentViewController extends BaseViewController {

    public static final String NAME = "AddTreatmentViewController";

    /**
     * The footer field named "addButton". It stays null when the footer has no such field, and
     * then no listener is attached, no retitle happens and no validation runs.
     */
    private Field addButtonField;

    public HashMap<String, Object> medicationDict;

    /**
     * Keys are field names. Values are set as text on text fields, while "YES" or "Y" checks a
     * switch and any other value unchecks it. A non-empty map puts the form in edit mode.
     */
    public HashMap<String, String> populateDict;
    // --------------------------------------------------------------------
    // SUPER CLASS OVERRIDES
    // --------------------------------------------------------------------

    @Override
    public void setupScreenWithData(Screen screen) {

        /*
        Does not have field option so just set it here
         */
        for (Field field : screen.fields) {
            // The option and text are set before the base setup runs, so they are already in place
            // when it builds the views.
            if (field.type.equals("cellWithSwitch")) {
                field.text = "Y";

                FieldOption option = new FieldOption();
                option.field = field;
                option.name = "Y";
                option.value = "Y";
                option.text = "Y";

                field.options.add(option);
            }
        }

        // The base setup must come before the footer lookup and the populate loop, which read
        // screen.footerFields and each field.view.
        super.setupScreenWithData(screen);

        addButtonField = Field.getFieldByName(screen.footerFields, "addButton");
        if (addButtonField != null) {
            addButtonField.setOnActionListener(new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    addButtonTapped();
                }
            });
        }
        // If Populate dictionary break apart and set the values
        if (populateDict != null && populateDict.size() > 0) {

            for (Field field : screen.fields) {
                // If we have a value for this field
                if (populateDict.containsKey(field.name)) {
                    // Only text containers and switch cells are filled. A field whose view is any
                    // other type keeps its default even when populateDict has a value for it.
                    if (field.view instanceof FormTextFieldContainer) {
                        ((FormTextFieldContainer) field.view).setTextValue(populateDict.get(field.name));
                    } else if (field.view instanceof FormCellWithSwitch) {

                        if (populateDict.get(field.name).equals("YES")
                                || populateDict.get(field.name).equals("Y")) {
                            ((FormCellWithSwitch) field.view).setChecked(true);
                        } else {
                            ((FormCellWithSwitch) field.view).setChecked(false);
                        }
                    }
                }
            }

            if (addButtonField != null) {
                addButtonField.title = ApiInstance.activityHelper.getLocalizedString("Save Treatment");
            }
        }
    }

    // --------------------------------------------------------------------
    // PUBLIC METHODS
    // --------------------------------------------------------------------

    public void addButtonTapped() {

        // Make sure everything is completed first
        if (addButtonField != null) {
            // A non-null message means validation failed. The error is shown and the modal stays
            // open with nothing sent back.
            String errorMessage = validateFieldCompletion(addButtonField);
            if (errorMessage != null) {
                mainAct.showError(errorMessage);
                return;
            }
        }

        // Build all the data into a dictionary
        HashMap newMedDict = new HashMap<>();

        for (Field field : screenData.fields) {
            if (field.view instanceof FieldValueHandler) {

                FieldValueHandler fieldValueHandler = (FieldValueHandler) field.view;

                // Fields whose handler returns null are left out of the map. Non-null values are
                // cast to String, so each handler here must return a String.
                if (fieldValueHandler.getFieldValue() != null) {
                    // If we have a value add it to the dictionary
                    newMedDict.put(field.name, (String) fieldValueHandler.getFieldValue());
                }
            }
        }

        // Check and see which screen we came from
        if (screenData.modalDelegate != null) {
            // Only an intake controller acting as modal delegate receives the map. With any other
            // delegate, or none, the data is dropped and the modal still closes.
            if (screenData.modalDelegate instanceof ConsultationDermIntakeViewController) {
                // Pass the treatment data back to the intake screen
                ConsultationDermIntakeViewController intakeVC =
                        (ConsultationDermIntakeViewController) screenData.modalDelegate;
                intakeVC.updateScreenWithTreatmentData(newMedDict);
            }
        }

        mainAct.navigationController.hideModalScreen(true);

        if (populateDict != null) {
            // Clearing makes a later setup of this same instance skip the populate branch, since
            // that branch requires a non-empty map.
            populateDict.clear();
        }
    }
}
