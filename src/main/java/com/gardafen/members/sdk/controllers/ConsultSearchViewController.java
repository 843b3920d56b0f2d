/*
 * Drives a search screen whose search field picks from a "search_data" list of text/value objects,
 * with a "Current Location" row pinned at the top of the results. When the screen starts with an
 * empty field and the location handler reports it is ready, the field shows the "Current Location"
 * label and the last known location is requested. A received location is reverse-geocoded on a
 * background thread, and on the main handler its country code or state name is matched to a list
 * entry, which is shown with the localized "current_location" suffix. Every failure path ends in
 * clearCurrentLocationInputAction, which empties the field. Before submission the suffix is
 * stripped from request params, and handleAction forwards only text that exactly matches a list
 * entry.
 */
package com.gardafen.members.sdk.controllers;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.SpannableStringBuilder;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.shared.SearchViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ViewController for Consult Search screen.
 * Adds an initial "Current Location" result inside the results list for screens that have a "search_data" parameter and field option
 * Recieves Location data from the OS, passing it to the Geocoder to relate the location data to a State and Country string
 */
public final class ConsultSearchViewController extends SearchViewController {
    public static final String NAME = "ConsultSearchViewController";

    @Override
    public void setupScreenWithData(final Screen screen) {
        // The base setup runs first, and the location icon is then applied to the search field it
        // leaves in place.
        super.setupScreenWithData(screen);
        addLocationIconToFieldContainer(searchField);
    }

    /**
     * Sets Location icon on the left side of the field container.
     */
    private void addLocationIconToFieldContainer(View fieldViewParam) {
        // A null view also fails this instanceof test, so null and non-text-field views are
        // ignored.
        if (!(fieldViewParam instanceof FormTextFieldContainer)) {
            return;
        }

        final FormTextFieldContainer searchViewContainer = (FormTextFieldContainer)fieldViewParam;
        // Converts 11.5 density-independent units to pixels, e.g. density 2.0 gives 23 and density
        // 3.0 gives 34.5, rounded to 35.
        int paddingAmount = Math.round(11.5F * ApiInstance.density);
        searchViewContainer.setLeftIconDrawable(R.drawable.icn_location, paddingAmount, 0);
    }

    @Override
    public URLRequest buildURLRequest() {
        // Strips the space-plus-suffix decoration added by formatCurrentLocationTextInField, so a
        // value shown as "Ohio" followed by a space and the localized suffix is sent as just
        // "Ohio"; replace removes every occurrence.
        URLRequest req = super.buildURLRequest();
        // check for field value " Current Location"
        for (String key : fields.keySet()) {
            View v = fields.get(key);
            if (v instanceof FormTextFieldContainer) {
                FormTextFieldContainer textFieldContainer = (FormTextFieldContainer)v;
                if (textFieldContainer.field.params.contains("TDFieldOptionSearch")) {
                    // Only String params are rewritten; a missing or non-String value for the
                    // field name is left as it is.
                    Object val = urlRequest.params.get(textFieldContainer.field.name);
                    if (val instanceof String) {
                        urlRequest.params.put(textFieldContainer.field.name,
                                ((String) val).replace(" " + ApiInstance.activityHelper.getLocalizedString("current_location"), ""));
                    }
                }
            }
        }

        return req;
    }

    @Override
    public void handleAction(Action action, Field field) {
        // An empty field, or one holding exactly the "Current Location" label, stops here:
        // completion errors are shown, but the action never reaches the base class even when
        // validation passes.
        if (field != null && (searchField.getFieldValue() == null || searchField.getFieldValue().isEmpty() || searchField.getFieldValue().equals(ApiInstance.activityHelper.getLocalizedString("Current Location")))) {
            String validationError = validateFieldCompletion(field);
            if (validationError != null) {
                mainAct.showError(validationError);
            }
            return;
        }
        boolean valid = false;
        // A JSONException, such as an entry lacking "text", leaves valid false, so the field is
        // reported invalid rather than the exception escaping.
        try {
            valid = validateOptionIsReal(searchField);
        } catch (JSONException e) { }
        if (!valid) {
            // The field title is formatted into the localized "%s field is invalid" template.
            String errorMessage = ApiInstance.activityHelper.getLocalizedString("%s field is invalid", searchField.getField().title);
            mainAct.showError(errorMessage);
        }
        else {
            super.handleAction(action, field);
        }
    }

    /**
     * Checks validity of the search data for the provided [searchField] parameter.
     * @param searchField the FormTextTieldContainer to perform validation on
     * @return true if a matching text value is found in the search field's search data
     * @throws JSONException
     */
    private boolean validateOptionIsReal(final FormTextFieldContainer searchField) throws JSONException {
        // The list comes from the controller's searchField while the text comes from the
        // parameter; the only caller passes searchField, so both refer to the same field.
        final JSONArray searchData = getFieldSearchData(this.searchField);
        if (searchData == null) {
            return false;
        }
        String enteredText = searchField.text;
        boolean match = false;
        for (int i = 0; i < searchData.length(); i++) {
            JSONObject obj = searchData.getJSONObject(i);
            // getString and getJSONObject throw for a missing key or a non-object entry, and that
            // exception propagates to handleAction.
            String text = obj.getString("text");
            // Whole-string, case-insensitive match: "ohio" matches "Ohio", but a partial "Oh" does
            // not.
            if (text.equalsIgnoreCase(enteredText)) {
                match = true;
                break;
            }
        }
        return match;
    }

    /**
     * Adds a "Current Location" option to the top of the provided [array] parameter.
     */
    public void insertCurrentLocationInFrontOfArray(ArrayList<JSONObject> array) {
        // The label serves as both text and value, and any exception from put is swallowed, so the
        // row is still inserted.
        JSONObject currentLocationObj = new JSONObject();
        try {
            currentLocationObj.put("text", ApiInstance.activityHelper.getLocalizedString("Current Location"));
            currentLocationObj.put("value", ApiInstance.activityHelper.getLocalizedString("Current Location"));
        } catch (Exception e) {
            // empty
        }
        // Inserting at index 0 shifts every existing element down by one.
        array.add(0, currentLocationObj);
    }

    /**
     * @return the JSONArray associated with the field's "search_data" value
     */
    private JSONArray getFieldSearchData(FormTextFieldContainer field) {
        // A null field gives the same null result as a field with no "search_data" entry.
        if (field == null) {
            return null;
        }
        JSONArray searchDataArr = null;
        // Any non-array value stored under "search_data" is treated as having no list and yields
        // null.
        Object data = Misc.fieldDataObject(field.getField(), "search_data");
        if (data instanceof JSONArray) {
            searchDataArr = (JSONArray)data;
        }
        return searchDataArr;
    }

    @Override
    public void reloadData(String filterTerm) {
        // Cleared before rebuilding so results from an earlier filter term do not accumulate.
        filteredArray.clear();
        ArrayList<JSONObject> rows = new ArrayList<>();

        final JSONArray searchData = getFieldSearchData(searchField);
        if (searchData != null) {
            for (int i = 0; i < searchData.length(); i++) {
                // Copies the list entries in order so the filter can walk them as a Java list.
                rows.add(searchData.optJSONObject(i));
            }
        }

        // filtered array
        filterSearchResultsWithTerm(filterTerm, rows);
        // The adapter is notified once filteredArray has been fully rebuilt.
        searchResultsAdapter.notifyDataSetChanged();

        super.reloadData(filterTerm);
    }

    /**
     * Adds to the filteredArray those items that contain the provided filter term inside the full [rows] parameter.
     * Adds a "Current Location" option to the top of the list
     * @param filterText the String to match against for each item in the rows
     * @param rows the list of all possible options
     */
    private void filterSearchResultsWithTerm(String filterText, ArrayList<JSONObject> rows) {
        // Removes the decoration so a field showing a matched state plus the suffix filters on the
        // state name alone.
        String filterTerm = filterText.replace(" " + ApiInstance.activityHelper.getLocalizedString("current_location"), "");
        // show all rows when the term is the "Current Location" label or the keyboard is closed
        if (filterTerm.equals(ApiInstance.activityHelper.getLocalizedString("Current Location")) || !activity.keyboardOpen) {
            // An empty string is contained in every string, so every row passes the filter below.
            filterTerm = "";
        }

        // inject "Current Location" option at index 0
        JSONObject currentLocationObj = new JSONObject();
        try {
            currentLocationObj.put("text", ApiInstance.activityHelper.getLocalizedString("Current Location"));
            currentLocationObj.put("value", ApiInstance.activityHelper.getLocalizedString("Current Location"));
            // onRowSelected and getTextForIndex treat index 0 as this injected row.
            filteredArray.add(0, currentLocationObj);
        } catch (Exception e) {
        }

        for (JSONObject r : rows) {
            // Case-insensitive substring match using English-locale lowercasing, so the result
            // does not depend on the device locale; "new" matches "New York" and "New Jersey".
            if (r.optString("text").toLowerCase(Locale.ENGLISH).contains(filterTerm.toLowerCase(Locale.ENGLISH))) {
                filteredArray.add(r);
            }
        }

        // remove potential duplicates of new option and option from server, keep first which is new one
        if (filteredArray.size() > 1) {
            // Index 0 is skipped so the injected row is kept, and i-- re-checks the element that
            // shifts into the removed slot; for example [Label, A, Label, Label] becomes [Label,
            // A].
            for (int i = 1; i < filteredArray.size(); i++) {
                if (filteredArray.get(i).optString("text").equals(ApiInstance.activityHelper.getLocalizedString("Current Location"))) {
                    filteredArray.remove(i--);
                }
            }
        }
    }

    @Override
    public String getTextForIndex(int row) {
        // The row index refers to filteredArray, so row 0 returns the "Current Location" label.
        JSONObject item = filteredArray.get(row);
        return item.optString("text");
    }

    @Override
    public void onStart(@NonNull ScreenActivityType screen, @Nullable HashMap<ScreenTransitionDataKey, Object> data) {
        super.onStart(screen, data);
        // Both a null and an empty value count as absent, and only then is a location lookup
        // started.
        final boolean searchFieldValueExists = searchField.getFieldValue() != null && !searchField.getFieldValue().isEmpty();
        Logger.TDLogI(this, " onStart, searchFieldValueExists: " + searchFieldValueExists);
        if (!searchFieldValueExists) {
            // check for location permission
            final SearchViewController controller = this;
            // The callback runs once the location handler reports readiness, and it is given the
            // shared clear and start-loading runnables.
            mainAct.locationHandler.isAppReadyToUseLocation(() -> {
                // The label set here is what shouldRunGeocoder later looks for in the field text
                // before geocoding.
                setSearchFieldTextValue(ApiInstance.activityHelper.getLocalizedString("Current Location"));
                mainAct.locationHandler.getLastLocation(controller, clearCurrentLocationInputAction, searchFieldStartLoading, null);
            }, null);
        }
    }

    @Override
    public void onDropDownFieldsInserted(List<Field> dropdownFields) {
        super.onDropDownFieldsInserted(dropdownFields);
        // apply location pin styling to field
        for (Field f: dropdownFields) {
            if (f.params.contains("TDFieldOptionSearch") && f.view instanceof FormTextFieldContainer) {
                // Applied through a post to the main handler rather than inline, so the icon is
                // set in a later main-thread pass after the dropdown insertion returns.
                mainAct.getHandler().post(() -> addLocationIconToFieldContainer(f.view));
            }
        }
    }

    @Override
    public void onRowSelected(int row) {
        // The pinned label row starts permission checks instead of choosing a value, and this
        // controller is passed so its permission callbacks below can respond.
        if (row == 0) { // "Current Location" row selected
            mainAct.locationHandler.performLocationChecks(clearCurrentLocationInputAction, this);
        } else {
            HashMap<String, String> params = new HashMap<>();
            // The chosen row's value is sent under the field name while its text is displayed,
            // e.g. {"text":"Ohio","value":"OH"} gives params {name: "OH"} and shows "Ohio".
            params.put(searchField.getField().name, filteredArray.get(row).optString("value"));
            selectionParams = new JSONObject(params);
            String text = filteredArray.get(row).optString("text");
            setSearchFieldTextValue(text);
        }
        // Editing stops and results are hidden for both kinds of row.
        stopEditing();
        hideResultsView();
    }

    // ------------------ CURRENT LOCATION CALLBACKS --------------------

    @Override
    public void onLocationPermissionGranted() {
        Logger.TDLogI(this, " location permission granted");
        // Makes the same request as the onStart callback, so a newly granted permission continues
        // into the same geocoding flow.
        mainAct.locationHandler.getLastLocation(this, clearCurrentLocationInputAction, searchFieldStartLoading, null);
    }

    @Override
    public void onLocationPermissionDenied() {
        super.onLocationPermissionDenied();
        Logger.TDLogE(this, " location permissions DENIED");
        // Run directly rather than posted, unlike the geocoder thread paths, which post it to the
        // main handler.
        clearCurrentLocationInputAction.run();
    }

    @Override
    public void onLocationReceived(@NonNull final Location location) {
        super.onLocationReceived(location);
        Logger.TDLogI(this, " onLocationReceived: " + location);
        // The field shows loading with its close button hidden until geocoding finishes or the
        // clear action runs.
        searchField.startLoading();
        searchField.getCloseButton().setVisibility(View.GONE);
        runCurrentLocationGeocoder(location);
    }

    /**
     * Attempts to resolve a State value corresponding to the provided [location] for the ConsultSearchViewController.
     * Attempts to resolve a Country value corresponding to the provided [location] for the ConsultSearchViewController if the field this
     * serves as an autocomplete for is a country field.
     */
    private void runCurrentLocationGeocoder(final Location location) {
        searchField.leftIcon.setAdjustViewBounds(false);
        // Geocoder.getFromLocation is a blocking lookup, so it runs off the main thread and every
        // view change is posted back through mainAct's handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // User interaction is disabled for the lookup. It is re-enabled on the
                // no-geocoder, no-address, IOException, skip and posted-completion paths.
                ApiInstance.userInteractionEnabled = false;
                // If the field no longer holds empty text or the label, for instance because the
                // user typed something else, the lookup is skipped and the field is cleared.
                if (shouldRunGeocoder()) {
                    Geocoder gc = new Geocoder(mainAct);
                    // isPresent is false when the device has no geocoding implementation.
                    if (!gc.isPresent()) {
                        ApiInstance.userInteractionEnabled = true;
                        mainAct.getHandler().post(clearCurrentLocationInputAction);
                    } else {
                        Logger.TDLogI(this, " Geocoder is present");
                        try {
                            // Up to 10 results are requested, but only the first address is used.
                            List<Address> addresses = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 10);
                            Logger.TDLogI(this, " Geocoder returned " + addresses + " addresses");
                            JSONArray searchData = getFieldSearchData(searchField);
                            // A missing address or a missing list both end in the shared clear
                            // action; the flag is re-enabled before returning.
                            if (addresses == null || addresses.size() == 0 || searchData == null) {
                                ApiInstance.userInteractionEnabled = true;
                                mainAct.getHandler().post(clearCurrentLocationInputAction);
                                return;
                            }
                            // The administrative area is the state or province level name, matched
                            // later against entry text.
                            String resolvedState = addresses.get(0).getAdminArea();
                            Logger.TDLogI(this, " Geocoder, resolved state: " + resolvedState);

                            // Matching and all view updates run on the main thread, using the
                            // addresses, resolvedState and searchData captured from this thread.
                            mainAct.getHandler().post(() -> {
                                String value = "";
                                String matchingText = "";
                                // The field name chooses country-code or state-name matching; any
                                // other name leaves matchingText empty, so the handler only stops
                                // the loading.
                                if (searchField.getField().name.equals("country_cd")) {
                                    String resolvedCountry = addresses.get(0).getCountryName();
                                    String resolvedCountryCode = addresses.get(0).getCountryCode();
                                    Logger.TDLogI(this, " Geocoder, resolved country: " + resolvedCountry);
                                    for (int i= 0; i < searchData.length(); i++) {
                                        JSONObject obj = searchData.optJSONObject(i);
                                        if (obj == null) {
                                            continue;
                                        }
                                        final String text = obj.optString("text");
                                        value = obj.optString("value");
                                        // Country entries match on value: the code equals the
                                        // value ignoring case, or the code is "US" and the value
                                        // is "USA"; e.g. code "CA" matches value "ca".
                                        if (resolvedCountryCode != null && !value.isEmpty() && (resolvedCountryCode.equalsIgnoreCase(value) || resolvedCountryCode.equalsIgnoreCase("US") && value.equalsIgnoreCase("USA"))) {
                                            Logger.TDLogI(this, " Geocoder, found matching country: " + text + " - " + value);
                                            matchingText = text;
                                            break;
                                        }
                                    }
                                } else if (searchField.getField().name.equals("state") || searchField.getField().name.equals("province")) {
                                    for (int i= 0; i < searchData.length(); i++) {
                                        JSONObject obj = searchData.optJSONObject(i);
                                        if (obj == null) {
                                            continue;
                                        }
                                        final String text = obj.optString("text");
                                        // State entries match on text against the geocoded admin
                                        // area ignoring case, and the value is taken from the
                                        // matched entry.
                                        if (resolvedState != null && !text.isEmpty() && resolvedState.equalsIgnoreCase(text)) {
                                            value = obj.optString("value");
                                            Logger.TDLogI(this, " Geocoder, found matching state/province: " + text + " - " + value);
                                            matchingText = text;
                                            break;
                                        }
                                    }
                                }

                                if (!matchingText.isEmpty()) {
                                    // The flag is true when the field value already equals the
                                    // matched value, so conditional fields are re-observed only
                                    // when the value differs; it is read before the field is
                                    // reformatted.
                                    boolean valueChanged = searchField.getFieldValue().equals(value);
                                    formatCurrentLocationTextInField(searchField, matchingText);
                                    if (!valueChanged) {
                                        observeFieldsWithConditionals(screenData);
                                    }

                                    // TODO is there a safer way to determine if the Field is for Country?
                                    if (searchField.getField().name.equals("country_cd")) {
                                        // use same state value for State field or Province field
                                        FormTextFieldContainer stateField = null;
                                        // Picks the first key containing "state", in the iteration
                                        // order of fields, whose view is a text field container.
                                        for (String key: fields.keySet()) {
                                            if (key.contains("state")) {
                                                View view = fields.get(key);
                                                if (view instanceof FormTextFieldContainer) {
                                                    stateField = (FormTextFieldContainer)view;
                                                    break;
                                                }
                                            }
                                        }
                                        if (stateField != null) {
                                            FormTextFieldContainer finalField = stateField;
                                            JSONArray fieldSearchData = getFieldSearchData(finalField);
                                            if (fieldSearchData != null) {
                                                for (int i= 0; i < fieldSearchData.length(); i++) {
                                                    JSONObject obj = fieldSearchData.optJSONObject(i);
                                                    if (obj == null) {
                                                        continue;
                                                    }
                                                    final String text = obj.optString("text");
                                                    if (resolvedState != null && !text.isEmpty() && resolvedState.equalsIgnoreCase(text)) {
                                                        Logger.TDLogI(this, " Geocoder, found matching state/province for state field: " + matchingText + " - " + value);
                                                        // Shown only when the state field's own list
                                                        // contains the resolved state; the geocoder's
                                                        // spelling is displayed through setDecoratedText.
                                                        formatCurrentLocationTextInField(finalField, resolvedState);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Reached whether or not a match was found, and it ends the lookup
                                // by restoring interaction.
                                searchField.getCloseButton().setVisibility(View.GONE);
                                searchField.stopLoadingOnly();
                                ApiInstance.userInteractionEnabled = true;
                            });
                        } catch (IOException e) {
                            // getFromLocation throws IOException when the lookup cannot be
                            // completed, such as when the service is unreachable.
                            Logger.TDLogE(this, " CurrentLocationGeocoder error: " + e.getMessage());
                            ApiInstance.userInteractionEnabled = true;
                            mainAct.getHandler().post(clearCurrentLocationInputAction);
                        }
                    }
                } else {
                    // Reached when shouldRunGeocoder returned false at the start of the thread.
                    ApiInstance.userInteractionEnabled = true;
                    mainAct.getHandler().post(clearCurrentLocationInputAction);
                }
            }
        }, "td__ConsultSearchViewController_runCurrentLocationGeocoder").start();
    }

    /**
     * Applies formatting to the provided [value] String and styles it with a bold [value] parameter
     * followed by the localized "current_location" phrase in an italic light font.
     */
    private void formatCurrentLocationTextInField(FormTextFieldContainer field, String value) {
        SpannableStringBuilder builder = new SpannableStringBuilder(value);
        // For "Ohio", indexes 0 to 4 are bold, and the space plus the suffix from index 4 to the
        // end is light italic.
        int stateEndIndex = builder.length();
        builder.append(" "); // after add a word space
        builder.append(ApiInstance.activityHelper.getLocalizedString("current_location"));
        builder.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface()), 0, stateEndIndex, 0);
        builder.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().inLight().inItalics().getTypeface()), stateEndIndex, builder.length(), 0);
        // A reference comparison chooses the setter: the search field uses
        // setSearchFieldTextValue, and any other field uses setDecoratedText.
        if (field == searchField) {
            setSearchFieldTextValue(builder);
        } else {
            field.setDecoratedText(builder);
        }
    }

    /**
     * @return true if the search field is empty or its current text contains "Current Location"
     */
    private boolean shouldRunGeocoder() {
        String inputFieldLowercase = searchField.editTextView.getText().toString().toLowerCase();
        String currentLocStringLowercase = ApiInstance.activityHelper.getLocalizedString("Current Location").toLowerCase();
        // Empty is judged from searchField.text, while the label check reads the edit text view;
        // "" gives true, "Ohio" gives false, and a text containing the label in any case gives
        // true.
        boolean inputFieldHasCurrentLocText = searchField.text.isEmpty() || inputFieldLowercase.contains(currentLocStringLowercase);
        return inputFieldHasCurrentLocText;
    }

    /**
     * Handed to getLastLocation together with the clear action whenever a location is requested.
     */
    private Runnable searchFieldStartLoading = () -> {
        searchField.startLoading();
        searchField.getCloseButton().setVisibility(View.GONE);
    };

    /**
     * The shared failure path for denied permission, a missing Geocoder, no address, an
     * IOException, or skipped geocoding. It resets the field to empty and stops loading.
     */
    private Runnable clearCurrentLocationInputAction = () -> {
        // Builds the same de-duplication of the label row as filterSearchResultsWithTerm, then
        // resets the field; filteredArray and searchField are read when the runnable runs, not
        // when it is created.
        Logger.TDLogI(this, " running clearCurrentLocationInputAction ");
        if (filteredArray.size() > 1) {
            for (int i = 1; i < filteredArray.size(); i++) {
                if (filteredArray.get(i).optString("text").equals(ApiInstance.activityHelper.getLocalizedString("Current Location"))) {
                    filteredArray.remove(i--);
                }
            }
        }
        // Empties the field text, so the decorated location or the label is removed.
        setSearchFieldTextValue((""));
        searchField.stopLoading();
        searchField.getCloseButton().setVisibility(View.GONE);
    };

    @Override
    public void applySavedValueToFieldView(final Field field) {
        // applies the default search field text cached from previously
        if (field.params.contains("TDFieldOptionSearch") && field.view instanceof FormTextFieldContainer) {
            FormTextFieldContainer formTextFieldContainer = (FormTextFieldContainer) field.view;
            // The saved value is looked up by both field name and screen name.
            Object fieldValue = savedFieldValueForFieldName(field.name, screenData.name);
            final JSONArray fieldSearchData = getFieldSearchData(formTextFieldContainer);
            if (fieldValue instanceof String) {
                if (fieldSearchData != null) {
                    for (int i = 0; i < fieldSearchData.length(); i++) {
                        JSONObject obj = fieldSearchData.optJSONObject(i);
                        if (obj == null) {
                            continue;
                        }
                        String value = obj.optString("value");
                        // Maps a saved value back to its display text, e.g. saved "OH" with entry
                        // {"text":"Ohio","value":"OH"} shows "Ohio"; empty entry values never
                        // match.
                        if (!value.isEmpty() && value.equals(fieldValue)) {
                            String text = obj.optString("text");
                            setSearchFieldTextValue(text);
                            return;
                        }
                    }
                }
            }
        } else {
            // Every other field keeps the base class's saved-value handling.
            super.applySavedValueToFieldView(field);
        }
    }
}
