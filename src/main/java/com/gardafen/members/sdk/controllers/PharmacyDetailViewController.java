/*
 * Shows one pharmacy taken from the screen data's selectedData and sends it to the server when the
 * screen's action runs. setupScreenWithData fills the name, address, phone, fax and 24-hour fields
 * from a Pharmacy built by PharmacyListViewController, before the base setup runs. buildURLRequest
 * keeps only the two member ids from the base request and adds the row as flattened by
 * setPharmacyInfo. After a successful response, the same row is removed from the first
 * PharmacyListViewController found in the navigation stack.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;

import java.util.HashMap;

import org.json.JSONObject;

public final class PharmacyDetailViewController extends BaseViewController
{    
    public static final String NAME = "PharmacyDetailViewController";
    
    /**
     * Raw pharmacy JSON from screen_data.selectedData; used to fill the fields, build the request
     * and identify the row to remove.
     */
    private JSONObject selectedRow;
    
    @Override
    public void setupScreenWithData(Screen initScreen)
    {
        Object screenData = initScreen.data.get("screen_data");
        if (screenData != null && (screenData instanceof JSONObject))
        {
            selectedRow = ((JSONObject) screenData).optJSONObject("selectedData");
            // The whole screen_data object becomes the screen action's data.
            if (this.screenData.action != null)
                this.screenData.action.data = ((JSONObject) screenData);
        }
        
        // Field changes are made before super.setupScreenWithData, and the base setup runs only
        // when a selected row exists.
        if (selectedRow != null)
        {
            Pharmacy pharm = PharmacyListViewController.getPharmacyFromJson(mainAct, selectedRow);
    
            Field temp = Field.getFieldByName(initScreen.fields, "pharmacy_name");
            if (temp != null)
            {
                temp.text = pharm.storeName;
            }
    
            temp = Field.getFieldByName(initScreen.fields, "pharmacy_details");
            if (temp != null)
            {
                if (pharm.addressStringRaw.isEmpty())
                {
                    // An empty address marks the field with TDFieldOptionIgnore instead of setting
                    // empty text; the fax field below follows the same rule.
                    temp.params.add("TDFieldOptionIgnore");
                }
                else
                {
                    temp.text = pharm.addressStringRaw;
                }
            }
    
            temp = Field.getFieldByName(initScreen.fields, "pharmacy_phone_button");
            if (temp != null)
            {
                temp.title = pharm.formattedPhoneNumber;
                // The action value matches the displayed number, so the button acts on the same
                // number it shows.
                if (temp.action != null)
                    temp.action.value = temp.title;
            }
    
            temp = Field.getFieldByName(initScreen.fields, "pharmacy_fax_button");
            if (temp != null)
            {
                if (pharm.formattedFaxNumber.isEmpty())
                {
                    temp.params.add("TDFieldOptionIgnore");
                }
                else
                {
                    temp.title = pharm.formattedFaxNumber;
                }
            }
    
            temp = Field.getFieldByName(initScreen.fields, "pharmacy_twenty_four_hour");
            if (temp != null)
            {
                temp.text = pharm.is24hrLabel;
            }
            
            super.setupScreenWithData(initScreen);
        }
    }
    
    /**
     * Flattens a pharmacy row into the keys the request sends, and returns an empty map for null.
     * The address, fax or phone keys are left out when that object is missing. Phone and fax join
     * area code and number with no separator: area_code "416" and phone_number "5550100" give
     * "4165550100", and a missing part becomes an empty string.
     */
    public static HashMap<String, Object> setPharmacyInfo(JSONObject selectedRow)
    {
        HashMap<String, Object> params = new HashMap<>();
        
        if (selectedRow != null)
        {
            JSONObject addressDict = selectedRow.optJSONObject("address");
            if (addressDict != null)
            {
                params.put("Address|AddressLine1", addressDict.opt("address_line1"));
                params.put("Address|City", addressDict.opt("city"));
                params.put("Address|State", addressDict.opt("state_province"));
                params.put("Address|ZipCode", addressDict.opt("postal"));
                params.put("party_address_id", addressDict.opt("party_address_id"));
            }

            JSONObject fax = selectedRow.optJSONObject("work_fax");
            if (fax != null)
            {
                params.put("PrimaryFax", fax.optString("area_code") + fax.optString("phone_number"));
            }

            JSONObject phone = selectedRow.optJSONObject("work_phone");
            if (phone != null)
            {
                params.put("PrimaryPhone", phone.optString("area_code") + phone.optString("phone_number"));
                params.put("party_phone_fax_id", phone.opt("party_phone_fax_id"));
            }

            params.put("StoreName", selectedRow.opt("pharmacy_nm"));
            params.put("member_pharmacy_relation_id", selectedRow.opt("member_pharmacy_relation_id"));
            params.put("erx_vendor_id", selectedRow.opt("erx_vendor_id"));
            params.put("erx_vendor_code", selectedRow.opt("erx_vendor_code"));
            params.put("isBranded", selectedRow.opt("isBranded"));
            params.put("pharmacy_id", selectedRow.opt("pharmacy_id"));
            params.put("twenty_four_hour_flg", selectedRow.opt("twenty_four_hour_flg"));
            params.put("mail_order_flg", selectedRow.opt("mail_order_flg"));
            params.put("serviceable_provinces", selectedRow.opt("serviceable_provinces"));
        }
        
        return params;
    }
    
    @Override
    public URLRequest buildURLRequest()
    {
        URLRequest ur = super.buildURLRequest();
        
        Object loggedInID = ur.params.get("logged_in_member_id");
        Object memberID = ur.params.get("member_id");
        
        // Replacing the map drops every other parameter built by the base request; missing ids are
        // stored as null.
        ur.params = new HashMap<>();
        
        ur.params.put("logged_in_member_id", loggedInID);
        ur.params.put("member_id", memberID);
        
        ur.params.put("selectedData", setPharmacyInfo(selectedRow));
        
        return ur;
    }
    
    @Override
    public void actionSuccessCompletion(URLResponse response)
    {
        super.actionSuccessCompletion(response);
        
        // Only the first PharmacyListViewController in the stack is updated, using the same JSON
        // row shown on this screen.
        for (BaseViewController vc : navigationController.controllers)
        {
            if (vc instanceof PharmacyListViewController)
            {
                ((PharmacyListViewController)vc).removePharmacy(selectedRow);
                
                break;
            }
        }
    }
}
