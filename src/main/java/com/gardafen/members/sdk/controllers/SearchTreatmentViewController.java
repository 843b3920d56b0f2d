package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;

/**
 * Treatment search screen of the consult intake. It searches drugs as SearchMedicationViewController
 * does; a picked one opens AddTreatment in the same modal, its name filled in, handing on the
 * intake that AddTreatment reports back to.
 */
public final class SearchTreatmentViewController extends SearchMedicationViewController {

    @Override
    protected void pushNextScreen() {
        Screen screen = ApiInstance.data.getScreenByName("AddTreatment");
        if (screen == null)
            return;

        AddTreatmentViewController vc = new AddTreatmentViewController();
        vc.screenData = screen;
        screen.modalDelegate = screenData.modalDelegate;

        Field fieldName = Field.getFieldByName(screen.fields, "medication_name");
        if (selectionParams != null && fieldName != null) {
            fieldName.text = selectionParams.optString("name");
        }

        navigationController.pushViewController(vc, true);
    }
}
