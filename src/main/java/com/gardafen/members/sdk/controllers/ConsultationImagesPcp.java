/*
 * Backs a consultation form that gathers attached images and the member's primary care physician
 * (PCP) details. Validation refreshes the kept photo list from the "attached_images" picker, then
 * rejects a phone Dermatology visit that has no photo. Building the request sets the send-to-PCP
 * flag and default phone and fax type codes, then formats both phone entries. As the EHR doctor
 * list's delegate, it copies a picked doctor's name, work phone and work fax into the PCP text
 * fields. Its main action on the "ConsultationBhContact" screen can be swapped for the target
 * screen's own action.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ActivityHelper;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.FormPhotoPicker;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing DoctorsSearchListActions lets this screen act as the EHR doctor list's delegate, so
 * a tapped doctor row arrives in didSelectDoctorWithData.
 */
public final class ConsultationImagesPcp extends BaseViewController implements DoctorsListEHRViewController.DoctorsSearchListActions {
    public static final String NAME = "ConsultationImagesPcp";
    /**
     * Kept across validation calls and replaced only when the picker returns a non-empty list, so
     * otherwise the last list seen here is the one the photo rule checks.
     */
    private ArrayList<Photo> photoList = new ArrayList<>();

    @Override
    public String validateFieldCompletion(Field field) {
        // The picker is found by field name, and its photos are read only when that field's view
        // really is a FormPhotoPicker.
        Field photoField = Field.getFieldByName(screenData.fields, "attached_images");
        if (photoField != null && photoField.view != null && photoField.view instanceof FormPhotoPicker) {
            FormPhotoPicker photoPicker = (FormPhotoPicker)photoField.view;
            if (!photoPicker.getPhotosArray().isEmpty()) {
                photoList = photoPicker.getPhotosArray();
            }
        }
        // All four checks must hold. The specialty must equal "Dermatology" exactly, while the
        // method is lower-cased first, so "Phone" counts as "phone". For example, Dermatology by
        // "Phone" with no photos returns the error, and the same visit by "video" falls through to
        // the base validation.
        if (urlRequest.params.containsKey("specialty_name") &&
                urlRequest.params.get("specialty_name").equals("Dermatology") &&
                urlRequest.params.containsKey("communication_method") &&
                (((String) urlRequest.params.get("communication_method")).toLowerCase().equals("phone") &&
                photoList.size() < 1)
        ) {
            // With TalkBack on, the message is placed in the localized "1 of 1: %s" pattern, so a
            // screen reader announces it as the only item.
            if (ApiInstance.isTalkbackEnabled()) {
                ActivityHelper activityHelper = ApiInstance.activityHelper;
                return activityHelper.getLocalizedString("1 of 1: %s", activityHelper.getLocalizedString("At least 1 image is required for this type of visit"));
            } else {
                return ApiInstance.activityHelper.getLocalizedString("At least 1 image is required for this type of visit");
            }
        }

        // Any other case is decided by the base class's own field validation.
        return super.validateFieldCompletion(field);
    }

    @Override
    public URLRequest buildURLRequest() {
        // The base request already holds the form's params, and this method adjusts them before
        // returning.
        URLRequest d = super.buildURLRequest();
        // A non-empty "pcp.provider_id" yields "Y". For example, "123" sends "Y", while a missing
        // key or "" sends "N" and may add the default type codes below.
        if (d.params.containsKey("pcp.provider_id") && !d.params.get("pcp.provider_id").toString().isEmpty()){
            d.params.put("send_ccr_to_pcp_flg", "Y");
        }else{
            d.params.put("send_ccr_to_pcp_flg", "N");
            // Both type codes are written only when the first entry has none. The first entry
            // becomes the work phone and the second the work fax, so each number is typed even if
            // the form supplied no type.
            if (!d.params.containsKey("pcp.phone_faxes.0.phone_fax_type_cd")) {
                d.params.put("pcp.phone_faxes.0.phone_fax_type_cd", "PHONEFAXTYPE_WORK");
                d.params.put("pcp.phone_faxes.1.phone_fax_type_cd", "PHONEFAXTYPE_WORKFAX");
            }
        }
        // Formatting runs after the flags are set, and each call handles one entry prefix; the
        // second call works on the request the first returned.
        d = Misc.formatPhoneForURLRequest(d, "pcp.phone_faxes.0.");
        return Misc.formatPhoneForURLRequest(d, "pcp.phone_faxes.1.");
    }

    @Override
    public void handleAction(Action action, Field field) {
        // When the provider can't prescribe, follow the target screen's own action instead
        if (action == screenData.action && screenData.name.equals("ConsultationBhContact")) {
            // The redirect needs "provider_can_prescribe" to be present and false, and the value
            // is cast to Boolean before it is negated.
            if (urlRequest.params.containsKey("provider_can_prescribe") &&
                    !(Boolean)urlRequest.params.get("provider_can_prescribe")) {

                // The action's value names the target screen, and that screen's type, value and
                // validation flag are copied into a new Action rather than passed on as the same
                // object.
                Screen extendedBlur = ApiInstance.data.getScreenByIdentifier(action.value);
                Action redirectAction = new Action();
                if (extendedBlur != null && extendedBlur.action != null) {
                    redirectAction.type = extendedBlur.action.type;
                    redirectAction.value = extendedBlur.action.value;
                    redirectAction.needsValidation = extendedBlur.action.needsValidation;

                    // The early return keeps the original action from also running once the
                    // redirect has been handled.
                    super.handleAction(redirectAction, field);
                    return;
                }
            }
        }

        // This is reached when no redirect applies or the target screen or its action is missing.
        super.handleAction(action, field);
    }

    @Override
    public void didSelectDoctorWithData(TableRowData d) {
        // Each form view is looked up by its request key, and a key with no view gives null, which
        // the null checks below skip.
        FormTextFieldContainer firstNameTextField = (FormTextFieldContainer) fields.get("pcp.first_nm");
        FormTextFieldContainer lastNameTextField = (FormTextFieldContainer) fields.get("pcp.last_nm");
        FormTextFieldContainer workPhoneTextField = (FormTextFieldContainer) fields.get("pcp.phone_faxes.0.phone_number");
        FormTextFieldContainer workExtensionTextField = (FormTextFieldContainer) fields.get("pcp.phone_faxes.0.phone_extension");
        FormTextFieldContainer faxNumberTextField = (FormTextFieldContainer) fields.get("pcp.phone_faxes.1.phone_number");
        FormTextFieldContainer faxExtensionTextField = (FormTextFieldContainer) fields.get("pcp.phone_faxes.1.fax_extension");

        // Populate the form with the selected doctor's data
        if (firstNameTextField != null) {
            firstNameTextField.setTextValue(d.rawData.optJSONObject("provider").optString("first_nm"));
        }

        if (lastNameTextField != null) {
            lastNameTextField.setTextValue(d.rawData.optJSONObject("provider").optString("last_nm"));
        }

        // Extract only work and fax number info
        JSONArray jsonArray = d.rawData.optJSONObject("provider").optJSONArray("party_phone_faxes");
        if (jsonArray != null) {
            for (int i=0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);

                if (jsonObject != null) {
                    String phoneType = jsonObject.optString("phone_fax_type_cd");
                    String areaCode = jsonObject.optString("area_code");
                    String phoneNumberNoAreaCode = jsonObject.optString("phone_number");
                    String extension = jsonObject.optString("extension");
                    // The number is built as the area code in parentheses, then the first three
                    // digits, a dash and the rest. For example, area "555" and number "1234567"
                    // give "(555) 123-4567", and a number shorter than three digits is added
                    // unchanged.
                    String phoneNumber = "(" + areaCode + ") ";
                    phoneNumber += phoneNumberNoAreaCode.length() >= 3
                            ? phoneNumberNoAreaCode.substring(0, 3) + "-" + phoneNumberNoAreaCode.substring(3)
                            : phoneNumberNoAreaCode;

                    // Only work phone and work fax entries are used, and if the list holds several
                    // of one type, the later one overwrites the field.
                    if (phoneType.equals("PHONEFAXTYPE_WORK")) {
                        if (workPhoneTextField != null) {
                            workPhoneTextField.setTextValue(phoneNumber);
                        }

                        // An extension is written only when it is non-empty, so an empty value
                        // never clears what the field already holds.
                        if (workExtensionTextField != null && extension != null && !extension.isEmpty()) {
                            workExtensionTextField.setTextValue(extension);
                        }

                    } else if (phoneType.equals("PHONEFAXTYPE_WORKFAX")) {
                        if (faxNumberTextField != null) {
                            faxNumberTextField.setTextValue(phoneNumber);
                        }

                        if (faxExtensionTextField != null && extension != null && !extension.isEmpty()) {
                            faxExtensionTextField.setTextValue(extension);
                        }
                    }
                }
            }
        }
    }
}
