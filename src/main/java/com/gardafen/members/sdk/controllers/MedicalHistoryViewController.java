/*
 * Runs a medical-history form where the user adds medication and allergy rows through modal
 * screens. Setup counts the rows already shown, hooks the add-medication and add-allergy links to
 * those modals, and takes a baseline snapshot of field values. Each modal reports back through one
 * of the two delegate callbacks. The callback writes the entry's details into urlRequest.params
 * under keys shaped as prefix.index.suffix, and parks the new row in fieldToAdd. onStart then
 * inserts that row after its link. Going back compares a fresh snapshot with the baseline and asks
 * for confirmation if they differ.
 */
package com.gardafen.members.sdk.controllers;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.ActivityHelper;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.accessibility.FormTextLabelAccessibilityDelegate;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormTextLabel;
import com.gardafen.members.sdk.views.FormTextLabelTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class MedicalHistoryViewController extends BaseViewController {

    public final static String NAME = "MedicalHistoryViewController";

    /**
     * Key prefix for medication rows, taken in setup from the first two dot-separated parts of an
     * existing medication field name. It falls back to "medication" when a name has fewer parts,
     * and stays empty when no medication row exists.
     */
    private String medicationNameString = "";
    private String allergyNameString = "";

    /**
     * Running counts that serve as the index part of new keys. Each one starts at the number of
     * existing rows, so with 2 medications shown the next one added gets index 2, then 3.
     */
    private int numberOfMedications;
    private int numberOfAllergies;

    private Field addMedicineLink;
    private Field addAllergyLink;
    /**
     * Row built by a delegate callback and waiting for onStart to insert it after fieldToAddAfter.
     * It is cleared once inserted; fieldToAddAfter keeps its last value.
     */
    private Field fieldToAdd;
    private Field fieldToAddAfter;

    /**
     * Field values captured right after setup, used by userDidMakeChanges as the unchanged state.
     */
    private HashMap<String, Object> originalSnapshot = new HashMap<>();

    // Listeners to fetch data from modals
    private MedicationDelegate medicationDelegate = new MedicationDelegate() {
        // Called by the medication search modal. It builds a subtitled row whose title is the drug
        // name and whose text joins quantity and frequency name, so "2" and "Daily" give "2,
        // Daily". It also stores six request params for the same index.
        public void medicationModalDidFinishMedication(String name, String ndcId, String ndcType, String quantity, String frequencyId, String frequencyName, boolean active) {
            ArrayList<String> params = new ArrayList<>();

            // Rows for medications not currently taken carry the inactive flag.
            if (!active){
                params.add("TDFieldOptionIsInactive");
            }

            // When a field is registered under the bare prefix, that field is removed and the new
            // row is flagged as last. After the removal the key is gone, so later additions skip
            // this branch.
            if (!medicationNameString.isEmpty() && fields.containsKey(medicationNameString)){


                removeField(medicationNameString);
                params.add("TDFieldOptionIsLast");
            }

            params.add("TDFieldOptionIsMedicine");

            // With prefix "a.b" and 3 medications counted, this gives "a.b.3.actively_taking_flg".
            // The row's Y/N value is submitted under this name.
            String NAME_ID = medicationNameString + "." + numberOfMedications + ".actively_taking_flg";
            Field medicineField = new Field();
            medicineField.params = params;
            medicineField.name = NAME_ID;
            medicineField.title = name;
            medicineField.text = quantity + ", " + frequencyName;
            medicineField.type = "cellWithSubtitle";
            // Two options, Y and N; exactly one is selected, following the active flag.
            FieldOption currentTakingOpt = new FieldOption();
            currentTakingOpt.text = ApiInstance.activityHelper.getLocalizedString("Currently taking");
            currentTakingOpt.name = "Y";
            currentTakingOpt.value = "Y";
            currentTakingOpt.selected = active;
            medicineField.options.add(currentTakingOpt);
            FieldOption notTakingOpt = new FieldOption();
            notTakingOpt.text = ApiInstance.activityHelper.getLocalizedString("Not currently taking");
            notTakingOpt.name = "N";
            notTakingOpt.value = "N";
            notTakingOpt.selected = !active;
            medicineField.options.add(notTakingOpt);

            String drugName_id = medicationNameString + "." + numberOfMedications + ".drug_nm";
            String drugQuantity_id = medicationNameString + "." + numberOfMedications + ".drug_quantity";
            String drugFreq_id = medicationNameString + "." + numberOfMedications + ".drug_frequency";
            String drugType_id = medicationNameString + "." + numberOfMedications + ".drug_type";
            String drugCode_id = medicationNameString + "." + numberOfMedications + ".drug_cd";
            String drugCodeType_id = medicationNameString + "." + numberOfMedications + ".drug_type_cd";
            // These keys share the row's prefix and index, so one medication's details travel
            // together in the submitted request.
            urlRequest.params.put(drugName_id, name); //name
            urlRequest.params.put(drugCode_id, ndcId); //code
            urlRequest.params.put(drugCodeType_id,ndcType); //code type
            urlRequest.params.put(drugQuantity_id, quantity); //quantity
            urlRequest.params.put(drugFreq_id, frequencyId); //freq
            urlRequest.params.put(drugType_id, "medication"); //type medication/allergen
            // Incremented only after every key for this entry is built, so the next entry gets a
            // fresh index.
            numberOfMedications++;
            // The row is not shown here; onStart inserts it when this screen starts again after
            // the modal.
            fieldToAdd = medicineField;
            fieldToAddAfter = addMedicineLink;
        }
    };

    private AllergyDelegate allergyDelegate = new AllergyDelegate() {
        // Allergy counterpart of the medication callback. The row title is value and its subtitle
        // is drugName, which is also submitted as the reaction.
        public void allergyModalDidFinishReactant(String name, String value, String drugId, String drugName, boolean isDrug, boolean active) {
            ArrayList<String> params = new ArrayList<>();
            if (!active){
                params.add("TDFieldOptionIsInactive");
            }

            // Same rule as for medications: a field under the bare allergy prefix is replaced, and
            // the new row is flagged as last.
            if (!allergyNameString.isEmpty() && fields.containsKey(allergyNameString)){


                removeField(allergyNameString);
                params.add("TDFieldOptionIsLast");
            }

            params.add("TDFieldOptionIsAllergy");

            String NAME_ID = allergyNameString + "." + numberOfAllergies + ".current_allergy_flg";

            Field allergyField = new Field();
            allergyField.params = params;
            allergyField.name = NAME_ID;
            allergyField.title = value;
            allergyField.text = drugName;
            allergyField.type = "cellWithSubtitle";
            FieldOption currentTakingOpt = new FieldOption();
            currentTakingOpt.text = ApiInstance.activityHelper.getLocalizedString("Still allergic");
            currentTakingOpt.name = "Y";
            currentTakingOpt.value = "Y";
            currentTakingOpt.selected = active;
            allergyField.options.add(currentTakingOpt);
            FieldOption notTakingOpt = new FieldOption();
            notTakingOpt.text = ApiInstance.activityHelper.getLocalizedString("No longer allergic");
            notTakingOpt.name = "N";
            notTakingOpt.value = "N";
            notTakingOpt.selected = !active;
            allergyField.options.add(notTakingOpt);


            String drugType_id = allergyNameString + "." + numberOfAllergies + ".allergy_type_cd";
            String allergyId_id = allergyNameString + "." + numberOfAllergies + ".allergy_cd";
            // The code and type-code keys are written only for drug allergies. A food/other entry
            // submits just the reactant, reaction and type.
            if (isDrug){
                urlRequest.params.put(drugType_id, "ALLERGY_REMEDY"); //type
                urlRequest.params.put(allergyId_id, drugId);
            }

            String drugName_id = allergyNameString + "." + numberOfAllergies + ".reactant";
            String drugAllergy_id = allergyNameString + "." + numberOfAllergies + ".reaction";
            String drugTypeId_id = allergyNameString + "." + numberOfAllergies + ".allergy_type";
            urlRequest.params.put(drugName_id, name); //reactant key
            urlRequest.params.put(drugAllergy_id, drugName); //reaction
            // The allergy type is sent as "Drug" or "Food", chosen by isDrug alone.
            urlRequest.params.put(drugTypeId_id, (isDrug) ? "Drug" : "Food"); //allergy type
            numberOfAllergies++;
            fieldToAdd = allergyField;
            fieldToAddAfter = addAllergyLink;
        }
    };



    @Override
    public void setupScreenWithData(Screen screenData) {
        // The loops below read fields and each Field's view, so the base setup has to run first.
        super.setupScreenWithData(screenData);

        //count the existing medications and allergies
        for (Map.Entry<String, View> entry : fields.entrySet()) {
            {
                // Only views that implement FieldValueHandler expose a Field with params to
                // inspect.
                if (!(entry.getValue() instanceof FieldValueHandler)){
                    continue;
                }
                Field field = ((FieldValueHandler)(entry.getValue())).getField();
                if (field.params.contains("TDFieldOptionIsMedicine")) {
                    numberOfMedications++;
                    // The split is on a literal dot, so "x.y.0.actively_taking_flg" yields the
                    // prefix "x.y". When rows carry different prefixes, whichever entry the
                    // HashMap visits last decides.
                    String[] nameSplitted = field.name.split("\\.");
                    if (nameSplitted.length>=2){
                        medicationNameString = nameSplitted[0] + "." + nameSplitted[1];
                    }
                    else{
                        medicationNameString = "medication";
                    }
                }
                else if (field.params.contains("TDFieldOptionIsAllergy")) {
                    numberOfAllergies++;
                    String[] nameSplitted = field.name.split("\\.");
                    if (nameSplitted.length>=2){
                        allergyNameString = nameSplitted[0] + "." + nameSplitted[1];
                    }
                    else{
                        allergyNameString = "allergy";
                    }
                }
            }
        }

        // Finds the two add links and the download link among the screen's fields and gives each
        // its own behavior.
        for (final Field field: screenData.fields) {
            //find medicine link and set click action listener
            if ((field.name).equals("addMedicineLink")){
                addMedicineLink = field;
                // The click listener is set on the Field held by the view, which requires the view
                // to be a FieldValueHandler.
                if (field.view != null && field.view instanceof FieldValueHandler) {
                    field.accessibilityLabel = ApiInstance.activityHelper.getLocalizedString("Add new medication");
                    adjustIconInLabel(field);
                    ((FieldValueHandler)field.view).getField().clickActionListener = new ClickActionListener() {
                        @Override
                        public void onFieldClicked(Field innerField) {
                            if(ApiInstance.activityHelper != null){
                                ApiInstance.activityHelper.trackEvent("Add Medicine", MedicalHistoryViewController.this.screenData.name,"");
                            }
                            // The tapped link view is passed on so that it can be recorded as the
                            // view to refocus for accessibility.
                            addMedicationTapped(field.view);
                        }
                    };
                }
            }
            else if ((field.name).equals("addAllergyLink")){
                addAllergyLink = field;
                if (field.view != null) {
                    field.accessibilityLabel = ApiInstance.activityHelper.getLocalizedString("Add new allergy");
                    adjustIconInLabel(field);
                    ((FieldValueHandler)field.view).getField().clickActionListener = new ClickActionListener() {
                        @Override
                        public void onFieldClicked(final Field innerField) {
                            if(ApiInstance.activityHelper != null){
                                ApiInstance.activityHelper.trackEvent("Add Allergy", MedicalHistoryViewController.this.screenData.name,"");
                            }
                            addAllergyTapped();
                        }
                    };
                }
            }
            else if (field.name.equals("downloadCCR")){
                // Only a real link rendered as FormTextLabelTextView gets the accessibility
                // delegate; its supplier always returns true.
                if (FieldUtils.isRealLinkable(field)
                        && field.view instanceof FormTextLabelTextView){

                    FormTextLabelAccessibilityDelegate accDelegate = new FormTextLabelAccessibilityDelegate((FormTextLabelTextView) field.view, field, () -> true);
                    ViewCompat.setAccessibilityDelegate(field.view, accDelegate);


                }
            }

        }
        // Taken after all setup changes, so the accessibility labels and listeners set above do
        // not count as user edits.
        makeSnapshot(originalSnapshot);

    }

    /**
     * Copies each non-null FieldValueHandler value, keyed by field name. A field whose value goes
     * from null to non-null therefore changes the map size.
     */
    private void makeSnapshot(HashMap<String, Object> snapshot) {
        for (String key: fields.keySet()) {
            View view = fields.get(key);
            if (view instanceof FieldValueHandler){
                FieldValueHandler fieldValueHandler = (FieldValueHandler) view;

                if (fieldValueHandler.getFieldValue() != null){

                    snapshot.put(key, fieldValueHandler.getFieldValue());
                }
            }
        }
    }

    /**
     * Shows a dialog that asks whether the new allergy is to a drug or to food/other. Each choice
     * opens a different modal with allergyDelegate attached.
     */
    private void addAllergyTapped() {
        final Dialog dialog = mainAct.createOptionsDialog();
        dialog.show();

        TextView tv = dialog.findViewById(R.id.dialog_title);
        tv.setText(ApiInstance.activityHelper.getLocalizedString("Add new allergy"));

        // Marks the dialog title as a heading for screen readers.
        ViewCompat.setAccessibilityDelegate(tv, new AccessibilityDelegateCompat(){
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setHeading(true);
            }
        });

        //Cancel button
        TextView cancelBtn = dialog.findViewById(R.id.dialog_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainAct.dismissOptionsDialog();
            }
        });

        //Options
        RadioGroup radioGroup = dialog.findViewById(R.id.dialog_radio_group);
        //Option 1: Drug
        final RadioButton drugRBtn = Misc.createRadioButton(mainAct);
        drugRBtn.setText(ApiInstance.activityHelper.getLocalizedString("Drug"));
        radioGroup.addView(drugRBtn);
        //Option 2: Food/Other
        final RadioButton foodOtherRBtn = Misc.createRadioButton(mainAct);
        foodOtherRBtn.setText(ApiInstance.activityHelper.getLocalizedString("Food/Other"));
        radioGroup.addView(foodOtherRBtn);

        // With TalkBack on, checking a radio button only reveals OK, and the choice acts when OK
        // is pressed. Otherwise tapping an option opens its modal at once.
        if (ApiInstance.isTalkbackEnabled()){

            //ok is only visible while an option is checked
            final TextView okBtn = dialog.findViewById(R.id.dialog_ok);

            radioGroup.setOnCheckedChangeListener((radioGroup1, i) ->
            {
                // RadioGroup reports -1 when the check is cleared, which hides OK again.
                if (i != -1) {
                    okBtn.setVisibility(View.VISIBLE);
                }
                else{
                    okBtn.setVisibility(View.GONE);
                }
            });

            okBtn.setOnClickListener(view -> {

                // Anything other than Drug, including no selection, is treated as Food/Other.
                if (drugRBtn.isChecked()) {
                    onDrugButtonClicked();
                } else {
                    onFoodOtherButtonClicked();
                }
                activity.dismissOptionsDialog();
            });

        }
        else{

            drugRBtn.setOnClickListener(v -> onDrugButtonClicked());

            foodOtherRBtn.setOnClickListener(v -> onFoodOtherButtonClicked());

        }

    }

    /**
     * If the screen cannot be loaded, the method returns early and the options dialog stays open.
     */
    private void onFoodOtherButtonClicked(){
        BaseViewController vc = Screen.loadScreenByName(activity, "AddAllergyOther");
        if (vc ==  null){
            //couldn't load
            return;
        }
        // Attaching the delegate is what routes the modal's result back into
        // allergyModalDidFinishReactant.
        vc.screenData.delegate = allergyDelegate; //listener
        navigationController.pushViewController(vc, true);

        mainAct.dismissOptionsDialog();
    }

    private void onDrugButtonClicked() {

        BaseViewController vc = Screen.loadScreenByName(activity, "SearchAllergyModal");
        if (vc ==  null){
            //couldn't load
            return;
        }

        vc.screenData.delegate = allergyDelegate; //listener
        navigationController.pushViewController(vc, true);
        mainAct.dismissOptionsDialog();
    }

    /**
     * The cast assumes that "SearchMedicationModal" loads a SearchMedicationViewController. A null
     * result returns before any focus is saved or navigation happens.
     */
    private void addMedicationTapped(final View view) {
        SearchMedicationViewController vc = (SearchMedicationViewController)Screen.loadScreenByName(activity, "SearchMedicationModal");
        if (vc ==  null){
            //couldn't load
            return;
        }
        setSavedAccessibilityFocusedView(view);

        vc.screenData.delegate = medicationDelegate;
        navigationController.pushViewController(vc, true);

    }


    /**
     * Deletes this screen's stored copy before the base completion runs. Then it either passes the
     * result to the modal's top controller or leaves the screen after a successful update.
     */
    @Override
    public void actionSuccessCompletion(URLResponse response) {
        //delete from db
        ApiInstance.data.deleteScreenFromDb(screenData);

        super.actionSuccessCompletion(response);

        if (mainAct.navigationController.showingModalScreen()) {
            //set selected data and submit
            BaseViewController topVC = mainAct.navigationController.getTopController();
            if (topVC != null){
                // The top controller always receives selectedData, but only the two named screens
                // also get the response passed to their actionSuccessCompletion.
                topVC.selectedData = selectedData;
                if (topVC.screenData.name.equals("ConsultationMembers") || topVC.screenData.name.equals("MyGardafen")){
                    topVC.actionSuccessCompletion(response);
                }

            }
            mainAct.navigationController.hideModalScreen();

        }
        else if (response.url!=null && response.url.endsWith("screens/ehr/update")){
            mainAct.navigationController.popScreen(true, false, null);
        }
    }

    /**
     * Applies padding from the dimension resources to the icon margins, and only when the link
     * renders as a FormTextLabel with an image.
     */
    private void adjustIconInLabel(Field field){
        //adjust the icon margins
        if (field.view instanceof FormTextLabel){
            FormTextLabel formTextLabel = (FormTextLabel) field.view;
            if (formTextLabel.image != null){
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) formTextLabel.image.getLayoutParams();

                params.leftMargin = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_label_icon_mh_horizontal_padding);
                params.topMargin = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_label_icon_mh_top_padding);

                formTextLabel.image.setLayoutParams(params);
            }

        }
    }

    /**
     * Inserts the row that a delegate callback prepared while the modal was open. Nulling
     * fieldToAdd keeps a later start from inserting it twice.
     */
    @Override
    public void onStart(@NonNull ScreenActivityType type, @Nullable HashMap<ScreenTransitionDataKey, Object> bundle) {
        super.onStart(type, bundle);
        //add the item created in the modal
        if (fieldToAdd != null && fieldToAddAfter != null){
            insertField(fieldToAdd, fieldToAddAfter);
            fieldToAdd = null;
        }
    }

    /**
     * Blocks back navigation while the field values differ from the setup snapshot, and shows the
     * leave-confirmation alert instead.
     */
    @Override
    public boolean backNavigationAllowed() {

        if (userDidMakeChanges()) {
            showCloseAlert();
            return false;
        }

        return true;

    }

    /**
     * Dismisses any open alert when the activity pauses, so the leave alert does not stay up.
     */
    @Override
    public void onActivityPaused() {
        mainAct.dismissAlertView(false);
    }

    /**
     * Alert with Cancel and a green OK. OK dismisses the alert and pops the screen, discarding
     * unsaved edits.
     */
    public void showCloseAlert() {
        ArrayList<Field> fields = new ArrayList<>();

        Field f = new Field();
        f.title = activity.getString(android.R.string.ok);
        f.color = "green";

        ClickActionListener clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                mainAct.dismissAlertView(true);
                navigationController.popScreen(true, false, null);
            }
        };
        f.clickActionListener = clickActionListener;

        fields.add(f);

        mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Are you sure you want to leave?"), null, ApiInstance.activityHelper.getLocalizedString("All your changes will be discarded if you don't save"), mainAct.getResources().getString(android.R.string.cancel), fields, false, null);
    }

    private boolean userDidMakeChanges() {
        HashMap<String, Object> textValuesSnapshot = new HashMap<>();
        makeSnapshot(textValuesSnapshot);

        // A differing count already means a value appeared or became null, so the entry comparison
        // is skipped.
        if (textValuesSnapshot.size() != originalSnapshot.size()) {
            return true;
        }

        // Compares keys and values with equals; for example, one row switched from "N" to "Y"
        // makes the sets differ.
        return !textValuesSnapshot.entrySet().equals(originalSnapshot.entrySet());
    }

    /**
     * Callers pass arguments in the order the implementation reads them: name, code, code type,
     * quantity, frequency id, frequency name, active.
     */
    public interface MedicationDelegate {
        void medicationModalDidFinishMedication(String name, String value, String id, String quantity, String frequency, String type, boolean isBeingTaken);
    }

    public interface AllergyDelegate {
        void allergyModalDidFinishReactant(String name, String value, String id, String drugName, boolean isDrug, boolean isBeingTaken);
    }

}
