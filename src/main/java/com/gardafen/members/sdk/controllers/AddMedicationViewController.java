/*
 * Screen controller whose add button collects one medication from the form, passes it to the
 * delegate stored on the screen data, and then closes the screen. A tap runs validation first and
 * stops with the error message if one comes back. Dosage, frequency and the active switch are read
 * from their views, while the drug name, code and code type come only from a screen_data JSON
 * object. A missing view or object leaves empty strings and false.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import org.json.JSONObject;

/** @hide */
@SuppressWarnings({"unused"})
public final class AddMedicationViewController extends BaseViewController
{
    public static final String NAME = "AddMedicationViewController";

    public void setupScreenWithData(Screen s)
    {
        super.setupScreenWithData(s);

        View addButton = this.fields.get("addButton");

        if (addButton != null)
        {
            addButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    addButtonTapped();
                }
            });
        }
    }

    private void addButtonTapped()
    {
        Misc.hideSoftKeyboard(this.mainAct);

        // A non-null result is the error message, which is shown instead of adding the medication.
        String vfce = this.validateFieldCompletion(null);
        if (vfce != null)
        {
            mainAct.showError(vfce);
            return;
        }

        String medicationDosage = "";

        View dosageField = this.fields.get("medication_dosage");
        if (dosageField != null && dosageField instanceof FormTextFieldContainer)
        {
            medicationDosage = ((FormTextFieldContainer)dosageField).text;
        }


        String medicationFrequency = "";

        View frequencyField = this.fields.get("medication_frequency");

        String medicationFrequencyCode = "";

        if (frequencyField != null && frequencyField instanceof FormTextFieldContainer)
        {
            medicationFrequency = ((FormTextFieldContainer)frequencyField).text;
            // The frequency view supplies both the displayed text and its field value, which is
            // passed to the delegate as the frequency code.
            medicationFrequencyCode = ((FormTextFieldContainer) frequencyField).getFieldValue();
        }

        // Status Switch Field
        View view = this.fields.get("statusQuestion");
        boolean isActiveMedication = false;
        if (view != null && view instanceof FormCellWithSwitch)
        {
            isActiveMedication = ((FormCellWithSwitch)view).isOn();
        }

        String name = "";
        String code = "";
        String type = "";
        Object sdobj  = this.screenData.data.get("screen_data");
        // Without a screen_data object, name, code and type go to the delegate as empty strings.
        if (sdobj != null && sdobj instanceof JSONObject)
        {
            JSONObject details = (JSONObject)sdobj;
            name = details.optString("name");
            code = details.optString("code");
            type = details.optString("code_type");
        }

        if (this.screenData.delegate != null && this.screenData.delegate instanceof MedicalHistoryViewController.MedicationDelegate)
        {
            MedicalHistoryViewController.MedicationDelegate _delegate = (MedicalHistoryViewController.MedicationDelegate)this.screenData.delegate;

            // Arguments are in order: name, code, code type, dosage, frequency code, frequency
            // text, active flag.
            _delegate.medicationModalDidFinishMedication(name, code, type, medicationDosage, medicationFrequencyCode, medicationFrequency, isActiveMedication);
        }

        // The pop back to MyMedicalHistory is posted 100 ms later and runs even when no medication
        // delegate was set.
        this.mainAct.getHandler().postDelayed(new Runnable() {@Override public void run() {AddMedicationViewController.this.navigationController.popScreen(true, false, "MyMedicalHistory");}}, 100);
    }

}
