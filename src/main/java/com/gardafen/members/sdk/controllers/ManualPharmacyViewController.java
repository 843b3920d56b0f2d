/*
 * Validates the manual pharmacy entry form and, when it passes, records a formatted summary of the
 * entered pharmacy. The base class check runs first and its message wins. Next, the chosen state
 * must match the request's "state" parameter. Then the name, phone, address line, city, state and
 * postal values are read from their form fields. These are combined through UrlParamsUtils into
 * the "pharmacy_view" request parameter. Any field that is not a FormTextFieldContainer
 * contributes an empty string.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.UrlParamsUtils;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

public final class ManualPharmacyViewController extends BaseViewController {

	public static final String NAME = "ManualPharmacyViewController";
	
	/**
	 * Returns an error message to show, or null when the field is valid. Only the null path writes
	 * "pharmacy_view", so a failed validation leaves any earlier summary in place.
	 */
	public String validateFieldCompletion(Field field) {
        String superString = super.validateFieldCompletion(field);
        if (superString != null) {
            return superString;
        }
        // The check is skipped when the request has no "state" parameter. Otherwise it compares
        // the field value with the parameter's string form using String.equals, so the match is
        // case-sensitive.
        View stateView = fields.get("manual_pharmacy.address.state_province");
        if (stateView instanceof FormTextFieldContainer) {
            FormTextFieldContainer stateContainer = (FormTextFieldContainer) stateView;
            String state = stateContainer.getFieldValue();
            Object userState = this.urlRequest.params.get("state");
            if (userState != null && !state.equals(userState.toString())) {
            	// With TalkBack on, the localized message is passed along with the localized "1 of
            	// 1: %s" pattern instead of being returned alone.
            	return ApiInstance.isTalkbackEnabled() ? ApiInstance.activityHelper.getLocalizedString("1 of 1: %s", ApiInstance.activityHelper.getLocalizedString("The pharmacy you select must be in the same state as your visit.")) : ApiInstance.activityHelper.getLocalizedString("The pharmacy you select must be in the same state as your visit.");
            }
        }

        // The values below come from the containers' text member, while the state check above uses
        // getFieldValue().
        View pharNameView = fields.get("manual_pharmacy.pharmacy_nm");
        String phaName = "";
        if (pharNameView instanceof FormTextFieldContainer) {
            FormTextFieldContainer stateContainer = (FormTextFieldContainer) pharNameView;
            phaName = stateContainer.text;
        }

        View pharPhoneView = fields.get("manual_pharmacy.phone.phone_number");
        String phaPhone = "";
        if (pharPhoneView instanceof FormTextFieldContainer) {
            FormTextFieldContainer stateContainer = (FormTextFieldContainer) pharPhoneView;
            phaPhone = stateContainer.text;
        }

        View pharAddrView1 = fields.get("manual_pharmacy.address.address_line1");
        String phaAddrLn1 = "";
        if (pharAddrView1 instanceof FormTextFieldContainer) {
            FormTextFieldContainer stateContainer = (FormTextFieldContainer) pharAddrView1;
            phaAddrLn1 = stateContainer.text;
        }

        View pharCityView = fields.get("manual_pharmacy.address.city");
        String phaCity = "";
        if (pharCityView instanceof FormTextFieldContainer) {
            FormTextFieldContainer stateContainer = (FormTextFieldContainer) pharCityView;
            phaCity = stateContainer.text;
        }

        View pharStateView = fields.get("manual_pharmacy.address.state_province");
        String phaState = "";
        if (pharStateView instanceof FormTextFieldContainer) {
            FormTextFieldContainer stateContainer = (FormTextFieldContainer) pharStateView;
            phaState = stateContainer.text;
        }

        View pharPostalView = fields.get("manual_pharmacy.address.postal");
        String phaPostal = "";
        if (pharPostalView instanceof FormTextFieldContainer) {
            FormTextFieldContainer stateContainer = (FormTextFieldContainer) pharPostalView;
            phaPostal = stateContainer.text;
        }

        // The form reads no second address line, so null is passed in that slot.
        String pharmacyString = UrlParamsUtils.getPharmacyViewText(phaName, phaAddrLn1, null, phaCity, phaState, phaPostal, phaPhone);
        // Overwritten on every successful call, so the summary always reflects the latest form
        // values.
        this.urlRequest.params.put("pharmacy_view", pharmacyString);
        return null;
    }
	
}
