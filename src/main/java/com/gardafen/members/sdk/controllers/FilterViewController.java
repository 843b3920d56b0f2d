/*
 * Shows a modal list of filter groups and switch fields, restores choices passed in through the
 * screen data, and hands the chosen filters back to the caller's modal delegate on save or reset.
 * setupScreenWithData reads "selected_filters" into the selectedFilters map before the parent
 * builds the fields, then sets the matching switches and wires the save and reset buttons. Save
 * collects switch values, merges in the titles of options selected in each filter row through
 * updateSelectedFilter, and passes the map to the delegate. Reset asks for confirmation and then
 * notifies the delegate with null. setDataRows builds one FilterTableRowData per "filter_data"
 * entry, and addParamsToUrlRequest flattens every row's selected option values into one
 * "filter_options" parameter.
 */
package com.gardafen.members.sdk.controllers;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.FilterTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.ModalDelegateAction;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.rows.FilterRowView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FilterViewController extends ListViewController {

    public static final String NAME = "FilterViewController";
    public static final String PRESELECTED_FILTERS_KEY = "preselected_filters_dict";
    public static final String SELECTED_FILTERS_KEY = "selected_filters";

    /**
     * Lets the anonymous listeners pass this controller, since inside them plain this is the
     * listener.
     */
    private final FilterViewController filterViewController = this;

    // data-members
    private HashMap<String, Object> selectedFilters;

    /**
     * Set while checkDuplicateOptions triggers clicks, so re-entrant calls caused by those clicks
     * return at once instead of recursing.
     */
    private boolean duplicateLockout;

    public FilterViewController() {
        selectedFilters = new HashMap<String, Object>();

        duplicateLockout = false;
    }

    @Override
    public void setupScreenWithData(Screen screendata) {
        // grab filter options form screendata
        Object o = screendata.data.containsKey("screen_data") ? screendata.data.get("screen_data") : null;
        if (o != null && o instanceof JSONObject) {
            JSONObject screenData = (JSONObject) o;
            // This local shadows the field. The key is removed afterwards, so a later setup with
            // the same Screen doesn't restore these filters again.
            JSONObject selectedFilters = screenData.optJSONObject(SELECTED_FILTERS_KEY);
            if (selectedFilters != null) {
                try {
                    // If conversion fails, the map from the constructor stays in place and no
                    // filters are restored.
                    this.selectedFilters = JSON.toMap(selectedFilters);
                } catch (Exception e) {
                } // do nothing
                screenData.remove(SELECTED_FILTERS_KEY);
            }
        }

        // alter fields from hardcoded layout to add padding/margins on them
        for (int i = 0; i < screendata.fields.size(); i++) {
            Field field = screendata.fields.get(i);

            // check for these specific fields that I need to adjust
            if (field != null) {
                // Padding is changed before super.setupScreenWithData so the views it builds pick
                // up the new values.
                if (field.name.equals("featuresHeading")) {
                    field.padding.top = 10f;
                } else if (field.name.equals("filterByHeading")) {
                    field.padding.top = 11f;
                    field.padding.bottom = -16f;
                }
            }
        }

        super.setupScreenWithData(screendata);

        // check the sent in selected filters, needs to be done after  fields setup
        for (String key : fields.keySet()) {
            View view = fields.get(key);
            if (view instanceof FormCellWithSwitch) {
                FormCellWithSwitch switchView = (FormCellWithSwitch) view;
                Object val = selectedFilters.get(key);
                if (val != null && val instanceof String && val.equals("Y")) {
                    switchView.setChecked(true);
                } else {
                    switchView.setChecked(false);
                }
            }
        }

        View view = fields.get("saveButton");
        if (view != null && view instanceof FieldValueHandler) {
            Field field = ((FieldValueHandler) view).getField();
            // attach onclick handler
            field.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field fieldClicked) {
                    saveButtonTapped();
                }
            };

            // fix padding
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null && params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                // Offsets are in dp scaled by density; at density 2 the top margin shrinks by 65
                // px and the bottom margin grows by 7 px.
                marginParams.topMargin -= Math.round(ApiInstance.density * 32.5f);
                marginParams.bottomMargin += Math.round(ApiInstance.density * 3.5f);
            }
        }

        view = fields.get("resetButton");
        if (view != null && view instanceof FieldValueHandler) {
            Field field = ((FieldValueHandler) view).getField();
            // attach onclick handler
            field.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field fieldClicked) {
                    resetButtonTapped();
                }
            };
        }
    }



    private void resetButtonTapped() {
        // show an alert to confirm the reset
        ArrayList<Field> buttons = new ArrayList<>();
        Field resetButton = new Field();
        resetButton.title = ApiInstance.activityHelper.getLocalizedString("Reset");
        // The button takes the top screen's bar colour, with "purple" used when that is empty or
        // "white".
        resetButton.color = navigationController.getTopController().screenData.barColor;
        if (resetButton.color.isEmpty() || resetButton.color.equals("white")) {
            resetButton.color = "purple";
        }
        resetButton.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                // The delegate is notified and the screen closed only after the alert has finished
                // dismissing.
                mainAct.dismissAlertView(true, new ActivityBase.AlertViewAction() {
                    @Override
                    public void onAlertViewDismissed() {
                        // call the modal delegate
                        if (screenData.modalDelegate != null && screenData.modalDelegate instanceof ModalDelegateAction) {
                            // The delegate gets null rather than selectedFilters, although the map
                            // is still merged first.
                            updateSelectedFilter();
                            ((ModalDelegateAction) screenData.modalDelegate).onModalDismissed(filterViewController, null);
                        }
                        mainAct.onBackPressed();
                    }
                });
            }
        };
        buttons.add(resetButton);

        String title = ApiInstance.activityHelper.getLocalizedString("Are you sure?");
        mainAct.showAlertView(title, null, null,
                activity.getResources().getString(android.R.string.cancel),
                buttons, false, null);
    }

    private void updateSelectedFilter(){
        // Rows missing raw data, a "filter_name" or a "filter_options" array are skipped.
        for (TableRowData row : tableRows) {

            if (row.rawData == null) {
                continue;
            }

            String filterID = row.rawData.optString("filter_name");
            if (filterID.isEmpty()) {
                continue;
            }

            JSONArray filterOptions = row.rawData.optJSONArray("filter_options");
            if (filterOptions == null) {
                continue;
            }

            // The Pair's first element is read as the list of titles of the selected options.
            Pair data = FilterRowView.getSelectedOptions(filterOptions, "title");
            ArrayList<String> selectedTitles = (ArrayList<String>) data.first;
            if (selectedTitles.size() > 0) {
                // at least one selected option
                if (selectedFilters.containsKey(filterID)) {
                    Object o = selectedFilters.get(filterID);
                    // A single String value becomes a list holding that value followed by the
                    // newly selected titles.
                    if (o instanceof String) {
                        // change obj type from String to ArrayList
                        ArrayList<String> oValues = new ArrayList<String>();
                        oValues.add((String) o);
                        oValues.addAll(selectedTitles);
                        selectedFilters.put(filterID, oValues);
                    } else if (o instanceof ArrayList) {
                        // Titles are appended without de-duplication, so an existing ["A"] plus
                        // selected ["A","B"] becomes ["A","A","B"].
                        ArrayList<String> oValues = ((ArrayList<String>) o);
                        for (String title : selectedTitles) {
                            oValues.add(title);
                        }
                        selectedFilters.put(filterID, oValues);
                    }
                } else {
                    // add it
                    selectedFilters.put(filterID, selectedTitles);
                }
            }
        }
    }

    private void saveButtonTapped() {
        // prepare selected_filters object
        selectedFilters.clear();

        for (String key : fields.keySet()) {
            if (fields.get(key) instanceof FieldValueHandler) {
                Object val = ((FieldValueHandler) fields.get(key)).getFieldValue();
                if (val != null && val instanceof String && !val.equals("N")) {
                    selectedFilters.put(key, val);
                }
            }
        }

        // call the modal delegate
        if (screenData.modalDelegate != null && screenData.modalDelegate instanceof ModalDelegateAction) {
            // Row selections are merged after the switch values, so a row whose filter name equals
            // a switch key gets a list starting with that switch's value.
            updateSelectedFilter();
            ((ModalDelegateAction) screenData.modalDelegate).onModalDismissed(this, selectedFilters);
        }

        // Closes the modal whether or not a delegate was notified.
        // a soft keyboard left up by the list would take the back press for itself
        Misc.hideSoftKeyboard(mainAct);
        mainAct.onBackPressed();
    }

    @Override
    public JSONArray getListData() {
        Object obj = screenData.data.containsKey("screen_data") ? screenData.data.get("screen_data") : null;
        if (obj != null && obj instanceof JSONObject) {
            JSONObject screenData = (JSONObject) obj;
            // Null when "filter_data" is missing; setDataRows then keeps the rows the parent
            // built.
            return screenData.optJSONArray("filter_data");
        }
        return null;
    }

    @Override
    public void setDataRows() {
        super.setDataRows();

        // The parent fills tableRows first; that result is kept only when there is no data array.
        if (recentDataArray == null) {
            return;
        }

        tableRows.clear();
        for (int i = 0; i < recentDataArray.length(); i++) {
            JSONObject rowData = recentDataArray.optJSONObject(i);
            if (rowData == null) {
                continue;
            }

            FilterTableRowData row = new FilterTableRowData("test", "test", rowData, this);
            row.headerTitle = rowData.optString("filter_header");
            String filterName = rowData.optString("filter_name");
            if (!filterName.isEmpty()) {
                // Only a stored list preselects the row's options; a String value for the same
                // name isn't applied to rows.
                Object o = selectedFilters.get(filterName);
                if (o instanceof ArrayList) {
                    row.selectedFilter = (ArrayList<String>) o;
                }
            }
            tableRows.add(row);
        }
    }

    @Override
    public void addParamsToUrlRequest(URLRequest urlRequest) {
        super.addParamsToUrlRequest(urlRequest);

        // The values, not the titles, of every selected option across all rows go into one flat
        // list, with no grouping by filter.
        ArrayList<String> params = new ArrayList<String>();

        for (TableRowData row : tableRows) {
            if (row.rawData == null) {
                continue;
            }

            JSONArray filterOptions = row.rawData.optJSONArray("filter_options");
            if (filterOptions == null) {
                continue;
            }

            Pair data = FilterRowView.getSelectedOptions(filterOptions, "value");
            params.addAll((ArrayList<String>) data.first);
        }

        urlRequest.params.put("filter_options", params);
    }

    public void checkDuplicateOptions(String matchingText, TextView textView) {
        // Does nothing when there are no filter rows, a check is already running, the text is
        // empty or no label is given.
        if (filterRows.size() <= 0 || duplicateLockout || matchingText.isEmpty() || textView == null) {
            return;
        }
        duplicateLockout = true;

        for (FilterTableRowData row : filterRows) {
            if (row.filterRowView == null) {
                continue;
            }

            if (row.filterRowView.optionsMap.containsKey(matchingText)) {
                if (row.filterRowView.headerLabel != null) {
                    // Rows whose header matches the given label are left alone, so the row that
                    // started the check isn't toggled again; every other row with an option of the
                    // same text has that option clicked.
                    if (!row.filterRowView.headerLabel.getText().toString().equals(textView.getText().toString())) {
                        row.filterRowView.optionsMap.get(matchingText).callOnClick();
                    }
                }
            }
        }
        duplicateLockout = false;
    }

}
