/*
 * Edits a saved doctor. Setup reads "selectedData" from the screen data, builds a Doctor from it,
 * and fills the name, specialty, phone, fax, extension and primary fields before the base setup
 * runs. onStart puts the provider and relation ids into the request, and buildURLRequest adds the
 * specialty, phone and fax record ids. After a successful call, the first
 * DoctorsListViewController on the navigation stack is updated. An "edit" response reloads that
 * list and pops back to it, and any other response removes the doctor from the list.
 */
package com.gardafen.members.sdk.controllers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Doctor;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;

import java.util.HashMap;

import org.json.JSONObject;

public final class DoctorEditViewController extends BaseViewController {
    public static final String NAME = "DoctorEditViewController";
    /**
     * Stays null when the screen data holds no JSON object, and onStart and buildURLRequest then
     * add nothing.
     */
    private Doctor doc;
    /**
     * Kept so that a non-edit success can remove this same entry from the doctor list.
     */
    private JSONObject selectedDoctor;

    @Override
    public void setupScreenWithData(Screen data) {
        Object screenDataObj = data.data.get("screen_data");
        if (screenDataObj != null && screenDataObj instanceof JSONObject) {
            JSONObject json = (JSONObject) screenDataObj;
            selectedDoctor = json.optJSONObject("selectedData");
            doc = DoctorsListViewController.getDoctorFromJson(mainAct, selectedDoctor);

            Field firstNameField = Field.getFieldByName(data.fields, "first_nm");
            if (firstNameField != null) {
                firstNameField.text = doc.firstName;
            }

            Field lastNameField = Field.getFieldByName(data.fields, "last_nm");
            if (lastNameField != null) {
                lastNameField.text = doc.lastName;
            }

            Field specialityField = Field.getFieldByName(data.fields, "provider_specialties.0.provider_taxonomy_cd");
            // Options are matched against the doctor's first specialty, the one whose id the save
            // sends, trimmed and ignoring case.
            // If either text is null, that option keeps its state.
            if (specialityField != null && doc.specialities.size() > 0) {
                // For example, the option " cardiology " matches the specialty "Cardiology" and is
                // selected, while every other option with text is deselected.
                for (FieldOption op : specialityField.options) {
                    String optionText = op.text;
                    String specialityText = doc.specialities.getFirst().getSpecialtyName();
                    if (optionText != null && specialityText != null) {
                        if (optionText.trim().equalsIgnoreCase(specialityText.trim())) {
                            op.selected = true;
                        } else {
                            op.selected = false;
                        }
                    }
                }
            }

            Field phoneNumberField = Field.getFieldByName(data.fields, "phone_faxes.0.phone_number");
            if (phoneNumberField != null) {
                phoneNumberField.text = doc.formattedPhoneNumber;
            }

            Field faxNumberField = Field.getFieldByName(data.fields, "phone_faxes.1.phone_number");
            if (faxNumberField != null) {
                faxNumberField.text = doc.formattedFaxNumber;
            }

            Field phoneExtensionNumberField = Field.getFieldByName(data.fields, "phone_faxes.0.extension");
            if (phoneExtensionNumberField != null) {
                phoneExtensionNumberField.text = doc.extensionPhoneNumber;
            }

            Field faxExtensionNumberField = Field.getFieldByName(data.fields, "phone_faxes.1.extension");
            if (faxExtensionNumberField != null) {
                faxExtensionNumberField.text = doc.extensionFaxNumber;
            }

            Field primaryField = Field.getFieldByName(data.fields, "pcp_flg");
            // Only the first option of "pcp_flg" is set, taking the doctor's primary status.
            if (primaryField != null && primaryField.options.size() > 0) {
                primaryField.options.get(0).selected = doc.isPrimary;
            }
        }

        // The base setup runs last, so it sees the field texts and option selections already
        // filled in.
        super.setupScreenWithData(data);
    }

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        super.actionSuccessCompletion(response);
        // The loop stops at the first doctor list found, so only that list is updated.
        for (BaseViewController controller : navigationController.controllers) {
            if (controller instanceof DoctorsListViewController) {
                final DoctorsListViewController doctorListController = (DoctorsListViewController)controller;

                // Any response URL containing "edit" counts as a save. The list is reloaded from
                // the response, and the pop back to the list's screen is posted on the handler
                // with a 100 ms delay.
                if (response.getUrl() != null && response.getUrl().contains("edit")) {
                    doctorListController.reloadWithData(response.responseJSON);
                    mainAct.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mainAct.navigationController.popScreen(true, false, doctorListController.screenData.name);
                        }
                    }, 100);
                } else {
                    doctorListController.removeDoctor(selectedDoctor);
                }
                break;
            }
        }
    }

    @Override
    public void onStart(@NonNull ScreenActivityType activityType, @Nullable HashMap<ScreenTransitionDataKey, Object> screenTransitionData) {
        super.onStart(activityType, screenTransitionData);

        // The ids are written on every start and overwrite earlier values, so they go with the
        // request even though no form field holds them.
        if (doc != null) {
            urlRequest.params.put("provider_id", doc.providerId);
            urlRequest.params.put("member_provider_relation_id", doc.memberProviderRelationId);
        }
    }

    @Override
    public URLRequest buildURLRequest() {
        URLRequest r = super.buildURLRequest();
        // Without a doctor, the base request is returned unchanged.
        if (doc == null) return r;

        // The specialty id is sent only when a specialty was chosen and the doctor has one.
        if (r.params.containsKey("provider_specialties.0.provider_taxonomy_cd") && doc.specialities != null && doc.specialities.size() > 0) {
            r.params.put("provider_specialties.0.provider_specialty_id", doc.primarySpecialityID);
        }

        // The phone record id is sent whenever the doctor has one, whatever the phone field now
        // holds.
        if (doc.phoneNumberID != null && !doc.phoneNumberID.isEmpty()) {
            r.params.put("phone_faxes.0.party_phone_fax_id", doc.phoneNumberID);
        }

        // The fax record id is sent only when the fax number param is non-empty and the doctor has
        // a fax id. For example, a cleared fax field sends no fax id.
        if (r.params.get("phone_faxes.1.phone_number") != null &&
                !((String)r.params.get("phone_faxes.1.phone_number")).isEmpty() &&
                doc.faxNumberID != null &&
                !doc.faxNumberID.isEmpty()
        ) {
            r.params.put("phone_faxes.1.party_phone_fax_id", doc.faxNumberID);
        }


        return r;
    }
}
