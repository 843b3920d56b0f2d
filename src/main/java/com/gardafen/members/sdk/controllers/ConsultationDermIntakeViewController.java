package com.gardafen.members.sdk.controllers;

import android.text.TextUtils;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormCellWithSubtitle;
import com.gardafen.members.sdk.views.FormCellWithSwitch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Derm intake step of the consult request. Each treatment entered in the AddTreatment modal comes
 * back as a treatment cell below the field that opened the modal. The cell's action data holds
 * the treatment, which URLRequest sends with the intake.
 */
public final class ConsultationDermIntakeViewController extends BaseViewController {

    public static final String NAME = "ConsultationDermIntakeViewController";

    // field whose action opened the modal
    private Field actionField;
    private int numberOfTreatments;

    @Override
    public void handleAction(Action action, Field field) {
        if (field != null) {
            actionField = field;
        }
        super.handleAction(action, field);
    }

    public void updateScreenWithTreatmentData(HashMap treatmentData) {
        if (actionField == null) {
            return;
        }

        // Each entry gets its own name, so every treatment stays in fields and is sent.
        Field treatmentField = new Field();
        treatmentField.type = FormCellWithSubtitle.TYPE;
        treatmentField.name = actionField.name + "." + numberOfTreatments++;
        treatmentField.params.add("TDFieldOptionIsTreatment");
        treatmentField.action = new Action();
        treatmentField.action.data = new JSONObject(treatmentData);

        // The values keep the order of AddTreatment's fields (the field may open it through
        // SearchTreatmentModal): the first one is the title, the other text values make the
        // subtitle. Without that screen the map's own order is used.
        List<Object> names = new ArrayList<>(treatmentData.keySet());
        Screen addScreen = ApiInstance.data.getScreenByName("AddTreatment");
        if (addScreen != null) {
            names.clear();
            for (Field field : addScreen.fields) {
                if (!field.type.equals(FormCellWithSwitch.TYPE)) {
                    names.add(field.name);
                }
            }
        }

        ArrayList<String> values = new ArrayList<>();
        for (Object name : names) {
            Object value = treatmentData.get(name);
            if (value != null && !value.toString().isEmpty()) {
                values.add(value.toString());
            }
        }
        if (values.isEmpty()) {
            return;
        }
        treatmentField.title = values.remove(0);
        treatmentField.text = TextUtils.join(", ", values);

        insertField(treatmentField, actionField);
    }
}
