/*
 * Turns a JSON array of pharmacy objects into Pharmacy records and list rows, and handles the
 * add-pharmacy footer and the removal of one row. setDataRows parses recentDataArray into
 * pharmaciesList through setPharmaciesList and getPharmacyFromJson, then rebuilds tableRows from
 * that list. removePharmacy edits the same two collections and reloads the table, so
 * pharmaciesList is the state shared by row building, hasMoreResults and removal. The two static
 * parsing methods need no instance and fill any list they are given.
 */
package com.gardafen.members.sdk.controllers;

import android.content.Context;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.Misc;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PharmacyListViewController extends ListViewController {

    public static final String NAME = "PharmacyListViewController";

    /**
     * Parsed pharmacies in the order of the JSON array; refilled on every setDataRows call and
     * shrunk by removePharmacy.
     */
    private ArrayList<Pharmacy> pharmaciesList = new ArrayList<>();

    @Override
    public void setDataRows() {
        // Parsing comes first so the rows built below match the current recentDataArray, and
        // tableRows is cleared so repeated calls don't stack duplicate rows.
        setPharmaciesList(mainAct, recentDataArray, pharmaciesList);
        tableRows.clear();
        for (Pharmacy pharmacy : pharmaciesList) {
            TableRowData tableRowData = new TableRowData(pharmacy.storeName, pharmacy.addressString, pharmacy.rawData, this);
            tableRowData.is24hr = pharmacy.is24hr;
            tableRowData.isMailOrder = pharmacy.isMailOrder;
            if (!ApiInstance.isAutomatedTesting) {
                tableRowData.applyAccessibilityLabel(pharmacy);
            }
            tableRows.add(tableRowData);
        }
    }

    /**
     * The caller's list is cleared before anything else, so a null array leaves it empty rather
     * than stale; entries that are not JSON objects are skipped, so a list index need not equal
     * the array index.
     */
    public static void setPharmaciesList(Context context, JSONArray dataArray, ArrayList<Pharmacy> pharmaciesList) {
        pharmaciesList.clear();
        if (dataArray == null) {
            return;
        }
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject pharmRaw = dataArray.optJSONObject(i);
            if (pharmRaw != null) {
                pharmaciesList.add(getPharmacyFromJson(context, pharmRaw));
            }
        }
    }

    public static Pharmacy getPharmacyFromJson(Context context, JSONObject pharmRaw) {
        Pharmacy pharmacy = new Pharmacy();
        pharmacy.rawData = pharmRaw;
        // Missing keys read through optString come back as empty strings, so every string field
        // set here is non-null.
        pharmacy.storeName = pharmRaw.optString("pharmacy_nm");

        JSONObject address = pharmRaw.optJSONObject("address");
        if (address != null) {
            pharmacy.addressLine1 = address.optString("address_line1");
            pharmacy.addressLine2 = address.optString("address_line2");
            pharmacy.city = address.optString("city");
            pharmacy.state = address.optString("state_province");
            pharmacy.zip = address.optString("postal");
            if (!pharmacy.addressLine1.isEmpty() || !pharmacy.city.isEmpty() || !pharmacy.state.isEmpty() || !pharmacy.zip.isEmpty()) {
                pharmacy.addressStringRaw = pharmacy.addressLine1 + "\n" + pharmacy.city + ", " + pharmacy.state + " " + pharmacy.zip;
            }
        }
        // Appends rather than assigns, so when no address was built, whatever addressStringRaw
        // already held is what gets appended.
        pharmacy.addressString.append(pharmacy.addressStringRaw);

        String eta = pharmRaw.optString("twenty_four_hour_flg");
        // Only the exact string "Y" counts; "y", "Yes" or a missing flag all give false.
        pharmacy.is24hr = eta.equals("Y");
        pharmacy.is24hrLabel = pharmRaw.optString("twenty_four_hour_flg_label");

        String mailOrder = pharmRaw.optString("mail_order_flg");
        pharmacy.isMailOrder = mailOrder.equals("Y");

        JSONObject workPhone = pharmRaw.optJSONObject("work_phone");
        if (workPhone != null) {
            String area = workPhone.optString("area_code");
            String phone = workPhone.optString("phone_number");
            pharmacy.primaryPhone = area + phone;
            // The length check also guarantees the substring calls have at least three digits to
            // split; e.g. area "312" and phone "5551234" give primaryPhone "3125551234" and "(312)
            // 555-1234", while a phone of four or fewer characters leaves formattedPhoneNumber
            // unset.
            if (!pharmacy.primaryPhone.isEmpty() && phone.length() > 4) {
                pharmacy.formattedPhoneNumber = "(" + area + ") " + phone.substring(0, 3) + "-" + phone.substring(3, phone.length());
            }
        }

        JSONObject workFax = pharmRaw.optJSONObject("work_fax");
        if (workFax != null) {
            String area = workFax.optString("area_code");
            String fax = workFax.optString("phone_number");
            String faxNumber = area + fax;
            // Same formatting as the phone number, but only the formatted fax is stored on the
            // pharmacy.
            if (!faxNumber.isEmpty() && fax.length() > 4) {
                pharmacy.formattedFaxNumber = "(" + area + ") " + fax.substring(0, 3) + "-" + fax.substring(3, fax.length());
            }
        }

        pharmacy.erxVendorId = pharmRaw.optString("erx_vendor_id");
        pharmacy.erxVendorCode = pharmRaw.optString("erx_vendor_code");
        pharmacy.pharmacy_id = pharmRaw.optString("pharmacy_id");
        return pharmacy;
    }

    @Override
    public String listTitle(boolean isEmpty) {
        // Only the screen named "PharmacyList" gets these titles; any other screen using this
        // controller keeps the base titles.
        if (screenData.name.equals("PharmacyList")) {
            if (isEmpty) {
                return ApiInstance.activityHelper.getLocalizedString("You have no saved pharmacies");
            } else {
                return ApiInstance.activityHelper.getLocalizedString("Your pharmacies");
            }
        } else {
            return super.listTitle(isEmpty);
        }
    }

    @Override
    public String footerAddText() {
        // A "footer_text" value overrides the default label only when it is a String.
        Object text = Misc.screenDataObject(screenData, "footer_text");
        if (text instanceof String) {
            return (String) text;
        } else {
            return ApiInstance.activityHelper.getLocalizedString("Add a Pharmacy");
        }
    }

    @Override
    public JSONArray getListData() {
        // Returns null when "screen_data" is absent, is not a JSONObject, or has no "pharmacies"
        // array; setPharmaciesList treats null as an empty list.
        if (screenData.data.containsKey("screen_data")) {
            // The local variable shadows the field, hence the explicit this.screenData.
            Object screenData = this.screenData.data.get("screen_data");
            if (screenData instanceof JSONObject) {
                return ((JSONObject) screenData).optJSONArray("pharmacies");
            }
        }
        return null;
    }

    @Override
    public boolean hasMoreResults() {
        // E.g. 12 parsed pharmacies with numberOfRows 10 gives true.
        return pharmaciesList.size() > numberOfRows;
    }

    @Override
    public void onFooterButtonTapped() {
        // Does nothing when no "PharmacyAddSearch" screen exists; otherwise this controller
        // becomes the screen's delegate and the view controller registered under its osController
        // gets the screen and this controller's urlRequest before being shown modally.
        Screen pharmAddScreen = ApiInstance.data.getScreenByName("PharmacyAddSearch");
        if (pharmAddScreen == null) {
            return;
        }
        pharmAddScreen.delegate = this;
        BaseViewController viewController = mainAct.viewControllers.get(pharmAddScreen.osController);
        viewController.screenData = pharmAddScreen;
        viewController.urlRequest = urlRequest;
        navigationController.showModalScreen(viewController, null);
    }

    /**
     * A pharmacy matches on erx_vendor_id or pharmacy_id, ignoring case, and an empty id in the
     * selected row never matches. recentDataArray is refreshed from screen data, but
     * pharmaciesList is not reparsed here.
     */
    public void removePharmacy(JSONObject selectedRow) {
        recentDataArray = getListData();
        if (selectedRow != null) {
            String erxVendorId = selectedRow.optString("erx_vendor_id");
            String pharmacyId = selectedRow.optString("pharmacy_id");
            for (Pharmacy pharmacy : pharmaciesList) {
                Boolean erxVendorIdMatch = !erxVendorId.isEmpty() && pharmacy.erxVendorId.equalsIgnoreCase(erxVendorId);
                Boolean pharmacyIdMatch = !pharmacyId.isEmpty() && pharmacy.pharmacy_id.equalsIgnoreCase(pharmacyId);

                // Only the first match is removed; the break right after remove also stops the
                // for-each loop from continuing over a list it has just modified, which would
                // throw ConcurrentModificationException.
                if (erxVendorIdMatch || pharmacyIdMatch) {
                    pharmaciesList.remove(pharmacy);
                    tableRows.clear();
                    for (Pharmacy refreshPharmacy : pharmaciesList) {
                        TableRowData refreshRow = new TableRowData(refreshPharmacy.storeName, refreshPharmacy.addressString, refreshPharmacy.rawData, this);
                        refreshRow.is24hr = refreshPharmacy.is24hr;
                        refreshRow.isMailOrder = refreshPharmacy.isMailOrder;
                        if (!ApiInstance.isAutomatedTesting) {
                            refreshRow.applyAccessibilityLabel(refreshPharmacy);
                        }
                        tableRows.add(refreshRow);
                    }
                    // The reload is handed a callback that pops the screen named by
                    // screenData.name through the activity's navigation controller.
                    reloadTable(() -> mainAct.navigationController.popScreen(true, false, screenData.name));
                    break;
                }
            }
            // Switches the header to the empty title once no pharmacies remain, including when
            // nothing matched and the list was already empty.
            if (pharmaciesList.size() == 0) {
                header.setText(listTitle(true));
            }
        }
    }

}
