/*
 * Screen controller whose add button collects one allergy from the form, hands it to the delegate
 * stored on the screen data, and then closes the screen. A tap first runs validation and stops
 * with the error message if one comes back. The reactant comes from a screen_data JSON object when
 * one is present, and otherwise from the typed text field. Reaction text and the active switch are
 * read from their own views, and a missing view leaves an empty string or false.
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
public final class AddAllergyViewController extends BaseViewController
{
    public static final String NAME = "AddAllergyViewController";

    public void setupScreenWithData(Screen s)
    {
        super.setupScreenWithData(s);

        View addButton = this.fields.get("addButton");

        if (addButton != null)
        {
            addButton.setOnClickListener(new View.OnClickListener() {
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

        // A non-null result is the error message, which is shown instead of adding the entry.
        String vfce = this.validateFieldCompletion(null);
        if (vfce != null)
        {
            mainAct.showError(vfce);
            return;
        }

        String reactantName = "";
        String reactantCode = "";
        String typedValue = "";
        boolean isTyped = false;

        View reactantView = this.fields.get("allergy_reactantName");

        Object sdObj = this.screenData.data.get("screen_data");
        if (sdObj != null && sdObj instanceof JSONObject)
        {
            JSONObject screenData = (JSONObject)sdObj;

            reactantName = screenData.optString("name");
            reactantCode = screenData.optString("code");
            // isTyped is set to true only on this path, where the reactant comes from screen_data
            // and not from the text field.
            isTyped = true;
        }
        else if (reactantView != null && reactantView instanceof FormTextFieldContainer)
        {
            FormTextFieldContainer reactantField = (FormTextFieldContainer)reactantView;
            //This is the Typed value rather than autocomplete
            typedValue = reactantField.getFieldValue();
            // Both values come from the same view: typedValue from its field value, reactantName
            // from its displayed text.
            reactantName = reactantField.text;
        }

        String reaction = "";
        View reactionView = this.fields.get("allergy_reaction");

        if (reactionView != null && reactionView instanceof FormTextFieldContainer)
        {
            reaction = ((FormTextFieldContainer)reactionView).text;
        }

        // Status Switch Field
        View view = this.fields.get("statusQuestion");
        boolean isActiveAllergy = false;
        if (view != null && view instanceof FormCellWithSwitch)
        {
            isActiveAllergy = ((FormCellWithSwitch)view).isOn();
        }

        // The typed value is shown when it is not empty; on the screen_data path it is always
        // empty, so a code object named "peanut" is displayed as "peanut" through reactantName.
        String reactantDisplayName = typedValue;
        if (typedValue.isEmpty())
        {
            reactantDisplayName = reactantName;
        }

        // Without a delegate of the allergy type the entry goes nowhere, but the screen is still
        // closed below.
        if (this.screenData.delegate != null && this.screenData.delegate instanceof MedicalHistoryViewController.AllergyDelegate)
        {
            MedicalHistoryViewController.AllergyDelegate allergyDelegate = (MedicalHistoryViewController.AllergyDelegate)this.screenData.delegate;

            allergyDelegate.allergyModalDidFinishReactant(reactantDisplayName, reactantName, reactantCode, reaction, isTyped, isActiveAllergy);
        }


        // The pop back to MyMedicalHistory runs 100 ms later on the activity's handler, after the
        // delegate call has returned.
        this.mainAct.getHandler().postDelayed(new Runnable() {@Override public void run() {AddAllergyViewController.this.navigationController.popScreen(true, false, "MyMedicalHistory");}}, 100);
    }

}
