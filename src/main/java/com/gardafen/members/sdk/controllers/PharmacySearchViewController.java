/*
 * Drives a pharmacy search screen. A "searchBy" dropdown sets the search mode, and the mode
 * decides what input submission or the "pushMapScreen:" selector does: a zip or city/state search
 * runs at once, a current-location search first goes through the location handler's checks and
 * permission callbacks, and the recent mode reloads pharmacies from the screen data.
 * SearchPharmaciesTask posts the search off the main thread, then stores the hits in `pharmacies`,
 * builds table rows and opens the map screen. Recent pharmacies live in `recentPharmacies`, and
 * preparePharmaciesList shows search results whenever there are any. When a row is selected,
 * validateFieldCompletion checks the pharmacy's state against the visit, and addParamsToUrlRequest
 * adds the pharmacy's ids and display text.
 */
package com.gardafen.members.sdk.controllers;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.ListViewAction;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.UrlParamsUtils;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search results and recents are kept in separate lists so that the screen can go back to recents
 * without another request.
 */
public class PharmacySearchViewController extends ListViewController {
    public static final String NAME = "PharmacySearchViewController";
    /**
     * Must equal the dropdown label that SEARCH_TYPE.fromString maps to CURRENT_LOCATION.
     */
    private static final String CURRENT_LOCATION = "Current Location";

    /**
     * Results of the last successful search, filled in onPostExecute. When it is non-empty it
     * takes precedence over recents in preparePharmaciesList, and pushMapScreen hands it to the
     * map screen.
     */
    private ArrayList<Pharmacy> pharmacies = new ArrayList<>();
    /**
     * Parsed from recentDataArray in setDataRows. onPostExecute, resetResults and resetRecent
     * empty it.
     */
    public ArrayList<Pharmacy> recentPharmacies = new ArrayList<>();

    /**
     * Taken from the request's "state" param in onStart. It is the state for city searches when no
     * delegate is set, and the Address value for location and zip searches.
     */
    private String currentState = "";
    /**
     * Set only after the city text passes the digit check, and read by getSearchParamsByCity.
     */
    private String selectedCity = "";
    /**
     * Set on each searchBy selection. It picks the search run by handleInput and doSearch, and the
     * background task and onPostExecute also read it.
     */
    private SEARCH_TYPE searchType = SEARCH_TYPE.NO_SELECTION;

    /**
     * Stays null when the screen has no "searchBy" field or its view is not a
     * FormTextFieldContainer. In that case dropdown events are ignored and isRecentData falls back
     * to checking recentDataArray.
     */
    private FormTextFieldContainer searchByContainer;
    /**
     * Private and set only in onPostExecute, so it stays true once any search has finished. Until
     * then the footer stays hidden.
     */
    private boolean didSearch;

    /**
     * Search modes matching the searchBy dropdown labels.
     */
    private enum SEARCH_TYPE {
        NO_SELECTION,
        RECENT,
        CURRENT_LOCATION,
        ZIPCODE,
        CITYSTATE;

        /**
         * Exact, case-sensitive label match. Any other text, the empty string included, gives
         * NO_SELECTION. A null argument throws, because a switch on a String dereferences it.
         */
        public static SEARCH_TYPE fromString(String searchTypeString) {
            switch (searchTypeString) {
                case "Current Location":
                    return CURRENT_LOCATION;
                case "Zip Code":
                    return ZIPCODE;
                case "City/State":
                    return CITYSTATE;
                case "Recent Pharmacies":
                    return RECENT;
                default:
                    return NO_SELECTION;
            }
        }
    }

    /**
     * The request's "state" param is copied into every conditional field named "state" before the
     * superclass setup runs, so that setup works with the prefilled text.
     */
    @Override
    public void setupScreenWithData(Screen scr) {
        for (Conditional cond : scr.conditionals) {
            for (Field field : cond.fields) {
                if (field.name.equals("state")) {
                    if (urlRequest.params.containsKey("state")) {
                        field.text = urlRequest.params.get("state").toString();
                    }
                }
            }
        }

        // The searchBy view is looked up only after the superclass setup has run.
        super.setupScreenWithData(scr);

        Field searchByField = Field.getFieldByName(scr.fields, "searchBy");
        if (searchByField != null) {
            View v = searchByField.view;
            if (v != null && (v instanceof FormTextFieldContainer)) {
                searchByContainer = (FormTextFieldContainer) v;
            }
        }

        // Every row impression logs the same tracking event, whatever the row. The row argument is
        // ignored, and nothing is logged when activityHelper is null.
        rootScrollView.setTableRowImpressionsListener(row -> {
            if (ApiInstance.activityHelper != null) {
                ApiInstance.activityHelper.trackEvent("Branded Pharmacy", "PharmacySearch", "cvs");
            }
        });
    }

    /**
     * The recent list is counted when in recent mode and non-empty, otherwise the search results.
     * For example, 25 results with numberOfRows at 20 returns true, and 20 results returns false.
     */
    @Override
    public boolean hasMoreResults() {
        int tableRowsCount;

        if (isRecentData() && recentPharmacies.size() != 0) {
            tableRowsCount = recentPharmacies.size();
        } else {
            // The conditional yields size() either way, so an empty list counts as 0.
            tableRowsCount = pharmacies.size() != 0 ? pharmacies.size() : 0;
        }
        return (tableRowsCount > numberOfRows);
    }

    /**
     * When both vendor keys are present in the selected row data, they are sent instead of
     * pharmacy_id. Otherwise only pharmacy_id is added.
     */
    @Override
    public void addParamsToUrlRequest(URLRequest request) {
        super.addParamsToUrlRequest(request);
        if (selectedData.containsKey("erx_vendor_id")
                && selectedData.containsKey("erx_vendor_code"))
        {
            request.params.put("erx_vendor_id", selectedData.get("erx_vendor_id"));
            request.params.put("erx_vendor_code", selectedData.get("erx_vendor_code"));
        } else {
            request.params.put("pharmacy_id", selectedData.get("pharmacy_id"));
        }

        // A value that is not a String, or is missing, turns into "" because instanceof is false
        // for null.
        String storeName = selectedData.get("StoreName") instanceof String ? selectedData.get("StoreName").toString() : "";
        String phone = selectedData.get("PrimaryPhone") instanceof String ? selectedData.get("PrimaryPhone").toString() : "";

        // Only a 10-character phone is formatted: "5551234567" becomes "(555) 123-4567". Any other
        // length clears it, so no phone appears in the view text. The characters are not checked
        // to be digits.
        if (phone.length() == 10) {
            phone = "(" + phone.substring(0, 3) + ") " + phone.substring(3, 6) + "-" + phone.substring(6, phone.length());
        } else {
            phone = "";
        }

        // Each address part falls back to "" the same way as the store name before the display
        // text is built.
        String pharmacyViewText = UrlParamsUtils.getPharmacyViewText(
                storeName,
                selectedData.get("Address|AddressLine1") instanceof String ? selectedData.get("Address|AddressLine1").toString() : "",
                selectedData.get("Address|AddressLine2") instanceof String ? selectedData.get("Address|AddressLine2").toString() : "",
                selectedData.get("Address|City") instanceof String ? selectedData.get("Address|City").toString() : "",
                selectedData.get("Address|State") instanceof String ? selectedData.get("Address|State").toString() : "",
                selectedData.get("Address|ZipCode") instanceof String ? selectedData.get("Address|ZipCode").toString() : "",
                phone);

        request.params.put("pharmacy_view", pharmacyViewText);
    }

    /**
     * Returns null when screen_data is missing or not a JSONObject, and an empty array when it
     * holds no "pharmacies" array. Each object entry is reshaped through
     * PharmacyDetailViewController.setPharmacyInfo and converted back to JSON, and non-object
     * entries are skipped.
     */
    @Override
    public JSONArray getListData() {
        // This local shadows the `pharmacies` field. The field is not touched here.
        JSONArray pharmacies = null;

        if (screenData.data.containsKey("screen_data")) {
            Object dataObj = screenData.data.get("screen_data");

            if (dataObj instanceof JSONObject) {
                JSONObject data = (JSONObject)dataObj;

                pharmacies = data.optJSONArray("pharmacies");
                JSONArray pahrmaciesArray = new JSONArray();
                if (pharmacies != null) {
                    for (int i = 0; i < pharmacies.length(); i++) {
                        JSONObject pharmacyData = pharmacies.optJSONObject(i);
                        if (pharmacyData != null) {
                            HashMap<String, Object> pharmacyItem = PharmacyDetailViewController.setPharmacyInfo(pharmacyData);
                            try {
                                // An entry whose conversion throws is dropped silently, so the
                                // result can be shorter than the source array.
                                pahrmaciesArray.put(JSON.toJSON(pharmacyItem));
                            } catch (Exception e) {}
                        }
                    }
                }
                pharmacies = pahrmaciesArray;
            }
        }

        return pharmacies;
    }

    /**
     * Rebuilds only the recents before building rows. Any existing search results still win in
     * preparePharmaciesList.
     */
    @Override
    public void setDataRows() {
        setPharmaciesList(recentDataArray, recentPharmacies);
        preparePharmaciesList();
    }

    /**
     * The target list is cleared first, so a null array leaves it empty rather than unchanged.
     * Entries that are not JSON objects are skipped.
     */
    public static void setPharmaciesList(JSONArray pharmaciesData, ArrayList<Pharmacy> pharmaciesList) {
        pharmaciesList.clear();

        if (pharmaciesData == null) {
            return;
        }

        for (int i = 0; i < pharmaciesData.length(); i++) {
            JSONObject jPharmacy = pharmaciesData.optJSONObject(i);
            if (jPharmacy != null) {
                Pharmacy newPharmacy = createPharmacyFromJson(jPharmacy);
                pharmaciesList.add(newPharmacy);
            }
        }
    }

    /**
     * Rows come from the search results if there are any, otherwise from the recents. tableRows is
     * rebuilt from scratch on each call.
     */
    public void preparePharmaciesList() {

        ArrayList<Pharmacy> pharmaciesList = recentPharmacies;
        if (!pharmacies.isEmpty()) {
            pharmaciesList = pharmacies;
        }

        tableRows.clear();

        for (Pharmacy pharmacy : pharmaciesList) {
            TableRowData rowData = new TableRowData(pharmacy.storeName, pharmacy.addressString, pharmacy.rawData, this);
            // Both the empty string and the literal text "null" count as having no distance, and
            // such rows show no right label.
            if (!pharmacy.distance.isEmpty() && !pharmacy.distance.equals("null")) {
                rowData.rightLabel = PharmacySearchViewController.getPharmacyDistanceString(pharmacy.distance);
            }
            // Branded only when the value is exactly "cvs". The 24-hour and mail-order flags are
            // true only for exactly "Y".
            rowData.isBranded = !pharmacy.isBranded.isEmpty() && pharmacy.isBranded.equals("cvs");
            rowData.is24hr = pharmacy.rawData.optString("twenty_four_hour_flg").equals("Y");
            rowData.isMailOrder = pharmacy.rawData.optString("mail_order_flg").equals("Y");

            rowData.applyAccessibilityLabel(pharmacy);
            tableRows.add(rowData);
        }
    }

    /**
     * Appends the unit to the raw text without rounding: "2.4" becomes "2.4 mi".
     */
    public static String getPharmacyDistanceString(String distance) {
        return (distance + " mi");
    }

    /**
     * The footer shows only after a search has finished and the mode is not RECENT. INVISIBLE
     * hides it but, unlike GONE, still keeps its space in the layout.
     */
    @Override
    public void updateTableFooter() {
        if (didSearch && (searchType != SEARCH_TYPE.RECENT)) {
            tableFooterView.setVisibility(View.VISIBLE);
        } else {
            tableFooterView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Used when the dropdown is cleared. It empties both lists and the rows, and hides the
     * dropdown's left icon.
     */
    private void resetResults(FormTextFieldContainer dropDownField) {
        recentPharmacies.clear();
        pharmacies.clear();
        tableRows.clear();

        dropDownField.leftIcon.setVisibility(View.GONE);
        clearTable();
    }

    /**
     * Only the searchBy dropdown is handled. maxRows and searchType are updated even when
     * navigation is animating, but in that case the table and footer are left untouched. Choosing
     * a mode only sets icons or reloads recents; zip, city and location searches start later from
     * input or the search selector.
     */
    @Override
    public void dropDownItemSelected(FormTextFieldContainer dropDownField, String sready, int position) {
        if (searchByContainer != null && dropDownField == searchByContainer) {
            maxRows = 20;
            searchType = SEARCH_TYPE.fromString(searchByContainer.getFieldValue());

            if (navigationController.isAnimating) {
                return;
            }
            clearTable();

            if (searchByContainer.getFieldValue().equals(CURRENT_LOCATION)) {
                onCurrentLocationSelected(dropDownField);
            } else if (searchByContainer.getFieldValue().equals("Zip Code")) {
                onZipCodeSelected(dropDownField);
            } else if (searchByContainer.getFieldValue().equals("City/State")) {
                onCitySelected(dropDownField);
            } else if (searchByContainer.getFieldValue().equals("Recent Pharmacies")) {
                resetRecent();
            } else if (searchByContainer.getFieldValue().isEmpty()) {
                resetResults(dropDownField);
            }

            updateTableFooter();
        }
    }

    /**
     * Icon sizes are 10 by density for width and minus 4 by density for the bottom margin, e.g.
     * density 2.0 gives 20 px and -8 px. The same sizes are used for the radius icons in the other
     * modes.
     */
    private void onCurrentLocationSelected(FormTextFieldContainer dropDownField) {
        if (dropDownField != null) {
            int iconWidth = Math.round(ApiInstance.density * 10.0F);
            int iconBottomMargin = -Math.round(ApiInstance.density * 4.0F);
            dropDownField.setLeftIconDrawable(R.drawable.icn_location_1, iconWidth, iconBottomMargin);
        }

        // The icon goes on every field with this exact name whose view is a
        // FormTextFieldContainer.
        for (Field field : screenData.fields) {
            if (field.name.equals("currentLocation.radius")) {
                View v2 = field.view;
                if (v2 != null && (v2 instanceof FormTextFieldContainer)) {
                    FormTextFieldContainer currLocationRadiusField = (FormTextFieldContainer) v2;

                    int iconWidth = Math.round(ApiInstance.density * 10.0F);
                    int iconBottomMargin = -Math.round(ApiInstance.density * 4.0F);
                    currLocationRadiusField.setLeftIconDrawable(R.drawable.icn_radius, iconWidth, iconBottomMargin);
                }
            }
        }
    }

    /**
     * Clears search results so that preparePharmaciesList falls back to recents, which are re-read
     * from the screen data and shown again.
     */
    private void resetRecent() {
        pharmacies.clear();
        recentPharmacies.clear();
        recentDataArray = getListData();
        setDataRows();
        reloadTable();
    }

    /**
     * City mode shows no icon on the dropdown, only on the "city.radius" field.
     */
    private void onCitySelected(FormTextFieldContainer dropDownField) {
        dropDownField.leftIcon.setVisibility(View.GONE);

        for (Field field : screenData.fields) {
            if (field.name.equals("city.radius")) {
                View v2 = field.view;
                if (v2 != null && (v2 instanceof FormTextFieldContainer)) {
                    FormTextFieldContainer cityRadiusField = (FormTextFieldContainer) v2;

                    int iconWidth = Math.round(ApiInstance.density * 10.0F);
                    int iconBottomMargin = -Math.round(ApiInstance.density * 4.0F);
                    cityRadiusField.setLeftIconDrawable(R.drawable.icn_radius, iconWidth, iconBottomMargin);
                }
            }
        }
    }

    /**
     * Runs the search only for zip and city modes after the superclass handling. The
     * current-location search starts from doSearch, not from input. Always reports the input as
     * handled.
     */
    @Override
    public boolean handleInput(FormTextFieldContainer field) {
        super.handleInput(field);

        switch (searchType) {
            case ZIPCODE:
                searchByZipCode();
                break;
            case CITYSTATE:
                searchByCity();
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Gives up without a message when validation fails, since validateFieldCompletion shows its
     * own error when no row is selected. No network shows the no-internet error.
     */
    private void searchByCity() {
        String validateCompletion = validateFieldCompletion(null);
        if (validateCompletion != null) {
            return;
        }

        if (!Misc.isNetworkAvailable(mainAct)) {
            displayNoInternetError();
            return;
        }

        View field = fields.get("city");
        if (field != null && (field instanceof FormTextFieldContainer)) {
            FormTextFieldContainer textField = (FormTextFieldContainer)field;

            String text = textField.text;
            // An empty city returns silently with no error.
            if (text.isEmpty()) {
                return;
            }

            // matches() tests the whole text, so any digit anywhere rejects it: "Route 66" is
            // rejected and "St. Louis" passes.
            if (text.matches(".*\\d+.*")) {
                String error = "City field can not accept numbers. Please spell out all words.";
                // With TalkBack on, the localized message goes inside the "1 of 1: %s" template.
                if (ApiInstance.isTalkbackEnabled()) {
                    error = ApiInstance.activityHelper.getLocalizedString(
                            "1 of 1: %s",
                            ApiInstance.activityHelper.getLocalizedString(error));
                } else {
                    error = ApiInstance.activityHelper.getLocalizedString(error);
                }
                mainAct.showError(error);
                return;
            } else {
                maxRows = 20;
                // selectedCity must be set before building the params, because
                // getSearchParamsByCity reads it.
                selectedCity = text;
                HashMap params = getSearchParamsByCity();
                new SearchPharmaciesTask().execute(params);
            }
        }
    }

    /**
     * Same validation and network gates as the city search. The zip text itself gets no format
     * check here.
     */
    private void searchByZipCode() {
        String validateCompletion = validateFieldCompletion(null);
        if (validateCompletion != null) {
            return;
        }

        if (!Misc.isNetworkAvailable(mainAct)) {
            displayNoInternetError();
            return;
        }

        maxRows = 20;
        HashMap params = getSearchParamsByZip();
        new SearchPharmaciesTask().execute(params);
    }

    /**
     * Zip mode hides the dropdown icon and puts the radius icon on the "zipcode.radius" field.
     */
    private void onZipCodeSelected(FormTextFieldContainer dropDownField) {
        dropDownField.leftIcon.setVisibility(View.GONE);

        for (Field field : screenData.fields) {
            if (field.name.equals("zipcode.radius")) {
                View v2 = field.view;
                if (v2 != null && (v2 instanceof FormTextFieldContainer)) {
                    FormTextFieldContainer zipRadiusField = (FormTextFieldContainer) v2;

                    int iconWidth = Math.round(ApiInstance.density * 10.0F);
                    int iconBottomMargin = -Math.round(ApiInstance.density * 4.0F);
                    zipRadiusField.setLeftIconDrawable(R.drawable.icn_radius, iconWidth, iconBottomMargin);
                }
            }
        }
    }

    /**
     * Clearing selectedRow makes validateFieldCompletion take the no-row path until a new row is
     * picked. currentState keeps its old value when the param is not a String.
     */
    @Override
    public void onStart(@NonNull ScreenActivityType type, @Nullable HashMap<ScreenTransitionDataKey, Object> metaData) {
        super.onStart(type, metaData);
        selectedRow = null;

        if (urlRequest.params.get("state") instanceof String) {
            currentState = (String)urlRequest.params.get("state");
        }
    }

    /**
     * Field names are compared in lowercase, so the "currentLocation.radius" field matches
     * "currentlocation.radius". If several fields match, the last one parsed wins.
     */
    private int getSearchRadius(SEARCH_TYPE searchType) {
        // Default radius when no radius field is found or its value can't be parsed
        int radius = 5;
        String searchTypeStr = "";
        switch (searchType) {
            case ZIPCODE:
                searchTypeStr = "zipcode.radius";
                break;
            case CITYSTATE:
                searchTypeStr = "city.radius";
                break;
            case CURRENT_LOCATION:
                searchTypeStr = "currentlocation.radius";
                break;
            default:
                break;
        }

        for (Field field : screenData.fields) {
            if (field.name.toLowerCase().equals(searchTypeStr)) {
                View v = field.view;
                if (v != null && (v instanceof FormTextFieldContainer)) {
                    FormTextFieldContainer textField = (FormTextFieldContainer)v;

                    // " miles" or " meters" is stripped before parsing: "10 Miles" becomes "10
                    // miles", then "10". Text like "ten miles" fails to parse and leaves 5.
                    String radiusStr = textField.getFieldValue().toLowerCase();
                    radiusStr = radiusStr.replace(" miles", "").toLowerCase();
                    radiusStr = radiusStr.replace(" meters", "").toLowerCase();

                    try {
                        radius = Integer.parseInt(radiusStr);
                    } catch (NumberFormatException e) {
                        Logger.TDLogE(this, " Search radius format exception");
                        radius = 5;
                    }
                }
            }
        }

        return radius;
    }

    /**
     * Address is "city,state", e.g. "Austin" and "TX" give "Austin,TX". The state comes from the
     * "state" view only when a delegate is set; otherwise currentState is used.
     */
    private HashMap getSearchParamsByCity() {
        HashMap params = new HashMap();
        params.put("ForConsult", "true");
        String state = currentState;

        if (screenData.delegate != null) {
            View field = fields.get("state");
            if (field != null && (field instanceof FormTextFieldContainer)) {
                FormTextFieldContainer stateField = (FormTextFieldContainer) field;
                state = stateField.getFieldValue();
            }
        }

        params.put("Address", selectedCity + "," + state);

        // All values are strings, and the result count is always "100".
        params.put("SearchRadius", "" + getSearchRadius(SEARCH_TYPE.CITYSTATE));
        params.put("Results", "100");
        return params;
    }

    /**
     * Returns null when no location has been fetched. Latitude and longitude are sent as decimal
     * strings, and Address carries only the state.
     */
    private HashMap getSearchParamsByLocation() {
        Location requestLocation = mainAct.locationHandler.getLastFetchedLocation();
        Logger.TDLogI(this, " getSearchParamsByLocation: " + requestLocation);
        if (requestLocation == null) {
            return null;
        }

        HashMap params = new HashMap();
        params.put("ForConsult", "true");
        params.put("Address", currentState);
        params.put("Address|Latitude", "" + requestLocation.getLatitude());
        params.put("Address|Longitude", "" + requestLocation.getLongitude());
        params.put("SearchRadius", "" + getSearchRadius(SEARCH_TYPE.CURRENT_LOCATION));
        params.put("Results", "100");
        return params;
    }

    /**
     * Address is ",state" only when there is no delegate; otherwise the zip stands alone. Hyphens
     * are removed, so "12345-6789" becomes "123456789". A missing zip field sends "".
     */
    private HashMap getSearchParamsByZip() {
        HashMap params = new HashMap();
        params.put("ForConsult", "true");
        if (screenData.delegate == null) {
            params.put("Address", "," + currentState);
        }

        String zip = null;
        View field = fields.get("zipCode");
        if (field != null && (field instanceof FormTextFieldContainer)) {
            FormTextFieldContainer zipField = (FormTextFieldContainer)field;
            zip = zipField.getFieldValue().replace("-", "");
        }
        params.put("Address|ZipCode", zip != null ? zip : "");
        params.put("SearchRadius", "" + getSearchRadius(SEARCH_TYPE.ZIPCODE));
        params.put("Results", "100");
        return params;
    }

    /**
     * optString makes every missing key an empty string. The pharmacy id comes from the "id" key.
     */
    public static Pharmacy createPharmacyFromJson(JSONObject jPharmacy) {
        Pharmacy pharmacy = new Pharmacy();
        pharmacy.rawData = jPharmacy;
        pharmacy.storeName = jPharmacy.optString("StoreName");
        pharmacy.addressLine1 = jPharmacy.optString("Address|AddressLine1");
        pharmacy.addressLine2 = jPharmacy.optString("Address|AddressLine2");
        pharmacy.state = jPharmacy.optString("Address|State");
        pharmacy.zip = jPharmacy.optString("Address|ZipCode");
        pharmacy.primaryPhone = jPharmacy.optString("PrimaryPhone");
        pharmacy.pharmacy_id = jPharmacy.optString("id");
        pharmacy.erxVendorId = jPharmacy.optString("erx_vendor_id");
        pharmacy.erxVendorCode = jPharmacy.optString("erx_vendor_code");
        pharmacy.distance = jPharmacy.optString("distance");
        pharmacy.city = jPharmacy.optString("Address|City");
        pharmacy.isBranded = jPharmacy.optString("isBranded");

        String latStr = jPharmacy.optString("Address|Latitude");
        String lngStr = jPharmacy.optString("Address|Longitude");

        // If the latitude fails to parse, neither coordinate is set. If only the longitude fails,
        // the latitude is kept.
        try {
            pharmacy.lat = Double.parseDouble(latStr);
            pharmacy.lng = Double.parseDouble(lngStr);
        } catch (NumberFormatException e) {
        }

        boolean hasAddress = (!pharmacy.addressLine1.isEmpty() || !pharmacy.city.isEmpty() || !pharmacy.state.isEmpty() || !pharmacy.zip.isEmpty());
        if (hasAddress) {
            String addr = pharmacy.addressLine1 + "\n" + pharmacy.city + ", " + pharmacy.state + " " + pharmacy.zip;
            pharmacy.addressString.append(addr);
        }

        return pharmacy;
    }

    /**
     * True when the dropdown text is exactly "Recent Pharmacies", or when there is no dropdown and
     * recent data is non-empty.
     */
    @Override
    public boolean isRecentData() {
        if (searchByContainer != null && searchByContainer.text.equals("Recent Pharmacies")) {
            return true;
        }
        if (searchByContainer == null && recentDataArray != null && recentDataArray.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * With a ListViewAction delegate, the manual-entry screen gets that delegate. Without one, a
     * different screen is opened with no delegate set. Nothing is pushed if loading returns null.
     */
    @Override
    public void onFooterButtonTapped() {
        if (screenData.delegate != null && screenData.delegate instanceof ListViewAction) {
            NewPharmacyViewController newPharmBase = (NewPharmacyViewController)Screen.loadScreenByName(activity, "PharmacyNewManual");
            if (newPharmBase != null) {
                newPharmBase.screenData.delegate = screenData.delegate;
                navigationController.pushViewController(newPharmBase, true);
            }
        } else {

            BaseViewController addManually = Screen.loadScreenByName(activity, "PharmacyAddManually");
            if (addManually != null) {
                navigationController.pushViewController(addManually, true);
            }
        }
    }

    /**
     * Two paths. With a selected row, superclass errors are shown and returned; then, if the
     * request carries a state, the row's pharmacy must serve it. On a state mismatch the row
     * spinner stops, the selection clears, and the message is returned without being shown here.
     * On success the row spinner starts and null is returned.
     */
    @Override
    public String validateFieldCompletion(Field startingField) {
        if (selectedRow != null) {
            String error = super.validateFieldCompletion(startingField);
            if (error != null) {
                mainAct.showError(error);
                return error;
            }

            Object stateObj = urlRequest.params.get("state");
            if (stateObj instanceof String) {
                String state = ((TableRowData) selectedRow.getTag(R.id.table_row_key)).rawData.optString("Address|State");

                boolean isMailOrder = ((TableRowData) selectedRow.getTag(R.id.table_row_key)).rawData.optString("mail_order_flg").equals("Y");
                JSONArray servProvarray = ((TableRowData) selectedRow.getTag(R.id.table_row_key)).rawData.optJSONArray("serviceable_provinces");

                String errMsg = "";

                // Mail-order pharmacies that have a province list pass if the state appears
                // anywhere in the list's JSON text, ignoring case: "tx" passes for ["TX","OK"].
                // Mail-order pharmacies without a list get the same-state check.
                if (isMailOrder && servProvarray != null) {
                    if (!servProvarray.toString().toLowerCase(Locale.ENGLISH).contains(((String) stateObj).toLowerCase(Locale.ENGLISH))) {
                        errMsg = ApiInstance.activityHelper.getLocalizedString("The pharmacy you've selected doesn't have coverage in your state/province.");
                    }
                } else if (!((String)stateObj).toLowerCase(Locale.ENGLISH).equals(state.toLowerCase(Locale.ENGLISH))) {
                    errMsg = ApiInstance.activityHelper.getLocalizedString("The pharmacy you select must be in the same state/province as your visit.");
                }

                if (!errMsg.isEmpty()) {
                    if (ApiInstance.isTalkbackEnabled()) {
                        errMsg = String.format(ApiInstance.activityHelper.getLocalizedString("1 of 1: %s"), errMsg);
                    }
                    stopRowActivityIndicatorView(selectedRow);
                    selectedRow = null;
                    return errMsg;
                }
            }

            startRowActivityIndicatorView(selectedRow);
            return null;
        }

        // With no row selected, any superclass error is shown and returned.
        String error = super.validateFieldCompletion(startingField);
        if (error != null) {
            mainAct.showError(error);
        }
        return error;
    }

    /**
     * Stops the row spinner started in validateFieldCompletion. The superclass completion always
     * runs afterwards.
     */
    @Override
    public void actionSuccessCompletion(URLResponse response) {
        if (selectedRow != null) {
            stopRowActivityIndicatorView(selectedRow);
        }

        // Hand the response back to the delegate list and close the modal
        if (screenData.delegate != null && screenData.delegate instanceof ListViewAction && response.responseScreens.size() == 0) {
            ((ListViewAction)screenData.delegate).reloadWithData(response.responseJSON);
            mainAct.navigationController.hideModalScreen(true);
        }

        super.actionSuccessCompletion(response);
    }

    /**
     * Only the row spinner is stopped before the superclass handles the error.
     */
    @Override
    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error) {
        if (selectedRow != null) {
            stopRowActivityIndicatorView(selectedRow);
        }
        super.actionFailureCompletion(error);
    }

    @Override
    public String locationAlertMessage() {
        return ApiInstance.activityHelper.getLocalizedString("Allowing location services will make it easier to find your local pharmacy.");
    }

    /**
     * The "pushMapScreen:" selector runs a search; the map screen opens only once results arrive
     * in onPostExecute. Other selectors go to the superclass.
     */
    @Override
    public void invokeSelector(String selectorString) {
        if (selectorString.equals("pushMapScreen:")) {
            doSearch();
        } else {
            super.invokeSelector(selectorString);
        }
    }

    /**
     * Only the current-location mode goes through the location handler, which reports back through
     * the permission and location callbacks below. Recent and no-selection modes do nothing.
     */
    private void doSearch() {
        Logger.TDLogI(this, " doSearch(): " + searchType);
        switch (searchType) {
            case CURRENT_LOCATION:
                mainAct.locationHandler.performLocationChecks(() -> stopLoading(), this);
                break;
            case ZIPCODE:
                searchByZipCode();
                break;
            case CITYSTATE:
                searchByCity();
                break;
            default:
                break;
        }
    }

    /**
     * Ends the current-location flow. If the fetched location is gone, the params are null, and
     * doInBackground returns a failure for CURRENT_LOCATION before it reads them.
     */
    @Override
    public void onLocationReceived(@NonNull Location currentLocation) {
        super.onLocationReceived(currentLocation);
        Logger.TDLogI(this, " onLocationReceived: " + currentLocation);
        if (!Misc.isNetworkAvailable(mainAct)) {
            displayNoInternetError();
            return;
        }

        HashMap params = getSearchParamsByLocation();
        new SearchPharmaciesTask().execute(params);
    }

    /**
     * Passes stopLoading and startLoading to the location handler so it can drive the button
     * spinners while it fetches.
     */
    @Override
    public void onLocationPermissionGranted() {
        Logger.TDLogI(this, " onLocationPermissionGranted()");
        mainAct.locationHandler.getLastLocation(this, () -> stopLoading(),() -> startLoading(), null);
    }

    /**
     * Stops the spinners, since no location search will follow.
     */
    @Override
    public void onLocationPermissionDenied() {
        super.onLocationPermissionDenied();
        Logger.TDLogI(this, " step4 location permissions DENIED");
        stopLoading();
    }

    /**
     * Only direct children of screenItemsContainer that are CallToActionButtons get a spinner.
     * Nested buttons are not reached.
     */
    private void startLoading() {
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View view = screenItemsContainer.getChildAt(i);
            if (view instanceof CallToActionButton) {
                ((CallToActionButton)view).startActivityIndicatorView();
            }
        }
    }

    private void stopLoading() {
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View view = screenItemsContainer.getChildAt(i);
            if (view instanceof CallToActionButton) {
                ((CallToActionButton)view).stopActivityIndicatorView();
            }
        }
    }

    /**
     * The new screen shares this screen's request, response and delegate and receives the search
     * results list. Nothing is pushed if loading returns null.
     */
    private void pushMapScreen() {
        PharmacyMapViewController screen = (PharmacyMapViewController)Screen.loadScreenByName(activity, "PharmacyMapScreen");
        if (screen != null) {
            screen.urlRequest = urlRequest;
            screen.urlResponse = urlResponse;
            screen.screenData.data.put("pharmacies_list_data", pharmacies);
            screen.screenData.delegate = screenData.delegate;

            navigationController.pushViewController(screen, true);
        }
    }

    /**
     * Runs only with TalkBack on and not in automated testing. It clears the last focused view and
     * sends the header an accessibility event.
     */
    private void onNoPharmFoundAlertCancelAction() {
        if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
            activity.clearLastFocusedView();
            if (header != null) {
                header.sendAccessibilityEvent(8);
            }
        }
    }

    /**
     * Both footer texts are empty.
     */
    @Override
    public String footerAddText() {
        return "";
    }

    @Override
    public String footerHeaderText() {
        return "";
    }

    /**
     * The result pair holds a success flag and either the results array, an Error from the API
     * call, or null.
     */
    protected class SearchPharmaciesTask extends AsyncTask<HashMap, Void, Pair<Boolean, ?>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startLoading();
        }

        @Override
        protected Pair<Boolean, ?> doInBackground(HashMap... params) {
            Thread.currentThread().setName("td__SearchPharmaciesTask");

            if (searchType == SEARCH_TYPE.CURRENT_LOCATION && mainAct.locationHandler.getLastFetchedLocation() == null) {
                return new Pair<>(false, null);
            }

            HashMap<String, Object> requestData = new HashMap<>();
            // The search params go under "PharmacySearch". Hidden fields are added only under
            // names not already used, so they cannot replace it.
            requestData.put("PharmacySearch", params[0]);
            for (Field field : screenData.hiddenFields) {
                if (!requestData.containsKey(field.name)) {
                    Logger.TDLogI(this, " addParamsFromBaseViewController: adding hidden field to params: " + field.name + " : " + field.text);
                    requestData.put(field.name, field.text);
                }
            }

            if (ApiInstance.currentUser != null) {
                // Added after the hidden fields, so it replaces a hidden field of the same name.
                requestData.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
            }


            // A synchronous POST on this background thread. The first element of the pair is
            // unboxed as the success flag.
            Pair apiCall = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "erx/pharmacy/search", requestData, false);
            boolean success = (boolean)apiCall.first;

            if (success) {
                JSONArray resultsArray = ((JSONObject)apiCall.second).optJSONArray("Pharmacies");

                // A success with no "Pharmacies" array, or an empty one, becomes a failure with no
                // payload, which leads to the no-pharmacies alert.
                if (resultsArray == null || resultsArray.length() == 0) {
                    return new Pair<>(false, null);
                }

                // The results are handed to onPostExecute, which stores them on the main thread.
                return new Pair<>(true, resultsArray);
            }

            // Only zip searches return the API's own failure pair, so onPostExecute can show its
            // Error. Other modes drop it and show the no-pharmacies alert.
            if (searchType == SEARCH_TYPE.ZIPCODE) {
                return apiCall;
            }

            return new Pair<>(false, null);
        }

        /**
         * Marks that a search has finished and refreshes the footer before handling the outcome.
         * The alert shows unless results built at least one row, an API Error was shown, or the
         * mode became RECENT or NO_SELECTION.
         */
        @Override
        protected void onPostExecute(Pair<Boolean, ?> apiResponse) {
            super.onPostExecute(apiResponse);

            boolean showNoPharmFound = true;

            didSearch = true;
            updateTableFooter();

            boolean success = apiResponse.first;
            if (success) {
                // Results are stored before the rows and the map screen are built from pharmacies.
                // Recents are cleared so preparePharmaciesList shows only these results.
                JSONArray resultsArray = (JSONArray) apiResponse.second;
                dataArray = resultsArray;
                setPharmaciesList(resultsArray, pharmacies);
                recentPharmacies.clear();
                // If the mode changed to recent or no selection during the request, results are
                // stored but no rows are rebuilt, no map is opened and no alert appears.
                if (searchType == SEARCH_TYPE.RECENT || searchType == SEARCH_TYPE.NO_SELECTION) {
                    showNoPharmFound = false;
                } else {
                    preparePharmaciesList();
                    if (tableRows.size() != 0) {
                        showNoPharmFound = false;
                    }
                    // The map opens whenever this branch runs, even if no entry became a row and
                    // the alert also appears.
                    pushMapScreen();
                }
            } else {
                Object err = apiResponse.second;
                // An Error payload is shown as its text and suppresses the alert. A null payload
                // leaves the alert on.
                if (err != null && err instanceof com.gardafen.members.sdk.api.Error) {
                    mainAct.showError(((com.gardafen.members.sdk.api.Error)err).errorString);
                    showNoPharmFound = false;
                }
            }

            // Spinners stop before any alert is shown.
            stopLoading();

            // The extra button dismisses the alert and opens the same manual-entry flow as the
            // footer. The final lambda runs the TalkBack focus handling.
            if (showNoPharmFound) {
                ArrayList<Field> alertButtons = new ArrayList<>();

                Field addPharmField = new Field();
                addPharmField.title = ApiInstance.activityHelper.getLocalizedString("Add pharmacy manually");
                addPharmField.color = screenData.barColor;
                addPharmField.clickActionListener = field -> {
                    mainAct.dismissAlertView(true);
                    onFooterButtonTapped();
                };
                alertButtons.add(addPharmField);

                mainAct.showAlertView(
                    null,
                    ApiInstance.activityHelper.getLocalizedString("No Pharmacies Found"),
                    ApiInstance.activityHelper.getLocalizedString("Please update pharmacy search criteria or you can add a pharmacy manually, but it may lead to processing delays of a few hours."),
                    ApiInstance.activityHelper.getLocalizedString("Search again"),
                    alertButtons,
                    false,
                    () -> onNoPharmFoundAlertCancelAction()
                );
            }
        }
    }
}
