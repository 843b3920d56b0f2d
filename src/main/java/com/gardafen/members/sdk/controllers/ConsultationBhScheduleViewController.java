package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormDateTimePickerContainer;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.HashSet;
import java.util.Set;

/** For use in the Behavioral Health Request screen
 */
public final class ConsultationBhScheduleViewController extends BaseViewController {

    public static final String NAME = "ConsultationBhScheduleViewController";

    /**
     * String provides the correct error message to display with a uniqueness validation error.
     * Its associated data in the ScreenData#data map may be looked up using "alternative_time_error_text" as the key.
     */
    private String alternativeTimeErrorString = "";

    // By default, VIDEO is selected; if "phone_only" is true in the request params, PHONE is selected
    // and the communication_method field is locked with the TDFieldOptionLocked param.

    @Override
    public void setupScreenWithData(final Screen screen) {
        // search for field named communication_method
        for (Field f : screen.fields) {
            // Any incoming lock is removed first, so the lock reflects only this request's
            // phone_only flag.
            if (f.name.equals("communication_method")) {
                Field comMethodField = f;
                if (f.params != null && f.params.contains("TDFieldOptionLocked")) {
                    comMethodField.params.remove("TDFieldOptionLocked");
                }
                // phone_only must be a Boolean true; a string "true" or a missing key selects
                // VIDEO.
                if (urlRequest.params.containsKey("phone_only") && urlRequest.params.get("phone_only") instanceof Boolean && (Boolean)urlRequest.params.get("phone_only")) {
                    for (FieldOption option : comMethodField.options) {
                        // Option names are compared upper-cased, so "Phone" and "phone" both
                        // match. Options with other names keep their current selection.
                        if (option.name.toUpperCase().equals("VIDEO")) {
                            option.selected = false;
                        }
                        else if (option.name.toUpperCase().equals("PHONE")) {
                            option.selected = true;
                        }
                    }
                    comMethodField.params.add("TDFieldOptionLocked");
                }
                else {
                    for (FieldOption option : comMethodField.options) {
                        if (option.name.toUpperCase().equals("VIDEO")) {
                            option.selected = true;
                        }
                        else if (option.name.toUpperCase().equals("PHONE")) {
                            option.selected = false;
                        }
                    }
                }
            }
        }

        // Options and params are adjusted before super builds the views, so the views reflect
        // them.
        super.setupScreenWithData(screen);

        // Views exist only after super runs. A locked communication_method field loses its down
        // arrow, so it doesn't look selectable.
        for (Field f : screen.fields) {
            if (f.name.equals("communication_method") && f.params.contains("TDFieldOptionLocked")) {
                FormTextFieldContainer commTextField = (FormTextFieldContainer)f.view;
                commTextField.removeDownArrow();
            }
        }
    }

    /**
     * Hides a showing modal screen before the default success handling.
     */
    @Override
    public void actionSuccessCompletion(URLResponse urlResponseHandler) {
        // Any showing modal is hidden before the default success handling runs.
        if (mainAct.navigationController.showingModalScreen()) {
            mainAct.navigationController.hideModalScreen();
        }

        super.actionSuccessCompletion(urlResponseHandler);
    }

    /**
     * Validates that 3 unique datetime strings were supplied by the user.
     * @return the base validation error, the alternative time error, or null if validation successful
     */
    @Override
    public String validateFieldCompletion(Field field) {
        String validationError = super.validateFieldCompletion(field);
        if (validationError != null) {
            return validationError;
        }
        else {
            // The set collapses equal values, so any duplicate time, or an empty picker without a
            // String value, leaves fewer than 3. For example, two identical times give size 2,
            // which is an error.
            Set<String> dates = new HashSet<>();
            // validates that times are not duplicated.
            for(Field f : screenData.fields) {
                String fieldName = f.name;
                // Only fields named with "requested_dates." that have a view are counted.
                if (!fieldName.contains("requested_dates.") || !fields.containsKey(f.name)) {
                    continue;
                }
                Object obj = fields.get(f.name);
                if (obj instanceof FormDateTimePickerContainer) {
                    FormDateTimePickerContainer dateTimePickerContainer = (FormDateTimePickerContainer)obj;
                    Object value = dateTimePickerContainer.getFieldValue();
                    if (value instanceof String) {
                        dates.add((String)value);
                    }
                }
            }
            if (dates.size() != 3) {
                return alternativeTimeErrorString();
            }
        }

        return null;
    }

    /**
     * @return an error string indicating that the appointment times supplied by the user are not unique
     */
    private String alternativeTimeErrorString() {
        // Server text from "alternative_time_error_text" is cached on first use. The localized
        // default is used only when the server text is missing or empty.
        if (alternativeTimeErrorString.isEmpty() && screenData.data.containsKey("alternative_time_error_text") && !screenData.data.get("alternative_time_error_text").toString().isEmpty()) {
            alternativeTimeErrorString = (String)screenData.data.get("alternative_time_error_text");
        }
        if (alternativeTimeErrorString.isEmpty()) {
            alternativeTimeErrorString = ApiInstance.activityHelper.getLocalizedString("Selected appointment times must be unique");
        }
        // With TalkBack on, the message gets a "1 of 1: " prefix.
        if (ApiInstance.isTalkbackEnabled()) // ACCESSIBILITY
            return ApiInstance.activityHelper.getLocalizedString("1 of 1: %s", alternativeTimeErrorString);
        return alternativeTimeErrorString;
    }

    @Override
    public URLRequest buildURLRequest() {
        URLRequest req = super.buildURLRequest();

        // fill method_of_delivery and mode_of_delivery from communication_method
        if (req.params.containsKey("communication_method") && !req.params.get("communication_method").toString().isEmpty()) {
            req.params.put("mode_of_delivery", "Scheduled"); // TODO probably want a UI control of this
            req.params.put("method_of_delivery", req.params.get("communication_method").toString());
        }

        return req;
    }

    @Override
    public void applySavedValueToFieldView(final Field field) {
        if (!field.type.equals("formDateTimePicker")) {
            super.applySavedValueToFieldView(field);
        } else {
            // allow a value application to only happen to the time picker if it is currently valid.
            FormDateTimePickerContainer formDateTimePickerContainer = (FormDateTimePickerContainer)field.view;
            // A saved value is applied to a date-time picker only while the picker reports itself
            // valid; otherwise the picker keeps its current state.
            boolean isValid = formDateTimePickerContainer.isValid();
            if (isValid) {
                super.applySavedValueToFieldView(field);
            }
        }
    }
}
