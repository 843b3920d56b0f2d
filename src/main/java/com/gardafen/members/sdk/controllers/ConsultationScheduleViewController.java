package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

/**
 * Schedule step. It finds the date picker, applies the schedule delay, and derives mode and
 * request_dt for the request.
 */
public final class ConsultationScheduleViewController extends BaseViewController {
    public static final String NAME = "ConsultationScheduleViewController";

    private FormTextFieldContainer datePicker;

    @Override
    public void setupScreenWithData(Screen data) {
        super.setupScreenWithData(data);

        // Get a reference to the date picker field
        Field datePickerField = Field.getFieldByName(data.fields, "request_date");
        if (datePickerField != null) {
            // Only a text field container flagged TDFieldOptionDatePicker counts as the picker.
            // Without one, setup stops here and buildURLRequest adds nothing.
            if (datePickerField.view != null && datePickerField.view instanceof FormTextFieldContainer && datePickerField.params.contains("TDFieldOptionDatePicker")) {
                datePicker = (FormTextFieldContainer)datePickerField.view;
            }
        }


        if (datePicker == null) {
            return;
        }

        // Set the time interval for the picker
        Field timeIntervalField = Field.getFieldByName(data.hiddenFields, "schedule_delay");
        if (timeIntervalField != null) {
            String scheduleDelayStr = timeIntervalField.text;
            try {
                // If schedule_delay doesn't parse, the picker's interval stays as it is, but the
                // initial value is still set.
                float scheduleDelay = Float.parseFloat(scheduleDelayStr);
                datePicker.setTimeInterval(scheduleDelay);
            } catch (Exception ignore) { }
            datePicker.setInitialValue();
        }
    }

    @Override
    public URLRequest buildURLRequest() {
        // The requirements of this screen are that:
        // 1) request_date is sent as "request_date"
        // 2) request_date is also sent as "request_dt"
        // 3) "mode" is set to "OND" if "As soon as possible" is selected in the date picker and "SCH" if any other option is selected
        URLRequest d = super.buildURLRequest();
        if (datePicker != null) {
            // Set the mode
            if (datePicker.text.equals("As soon as possible")) {
                d.params.put("mode", "OND");
            } else {
                d.params.put("mode", "SCH");
            }

            // Set the request_dt field
            if (d.params.containsKey("request_date")) {
                // request_dt gets the same value, so the two keys always agree.
                d.params.put("request_dt", d.params.get("request_date"));
            }
        }
        return d;
    }
}
