/*
 * Lists authorized consenters as table rows and opens a modal to add a new one. getListData pulls
 * the "authorized_consenters" array from the screen's "screen_data" object. setDataRows turns each
 * object into a row built from the full name and home phone, after first writing an accessibility
 * label into the object itself. The footer text is empty unless a screen named
 * "AccountAuthorizedConsenterNew" is configured, and tapping the footer opens that screen in a
 * modal.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.extensions.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AuthorizedConsentersListViewController extends ListViewController {

    public static final String NAME = "AuthorizedConsentersListViewController";

    // Super class overrides
    @Override
    public void setDataRows() {
        // Without list data the method returns early and any existing rows are kept unchanged.
        if (recentDataArray == null)
            return;

        tableRows.clear();

        // create table rows from data array
        for (int i = 0; i < recentDataArray.length(); i++) {
            // Entries that are not JSON objects yield null and are skipped, so the row count can
            // be lower than the array length.
            JSONObject consenter = recentDataArray.optJSONObject(i);

            if (consenter != null) {

                // optString yields an empty string for a missing key, so a record with only
                // last_nm "Diaz" gives the name " Diaz" with a leading space.
                String consenterName = consenter.optString("first_nm") + " " + consenter.optString("last_nm");
                String consenterPhone = consenter.optString("home_phone");

                // Add accessibility label
                String entryAccessibilityLabel = buildAccessibilityString(consenterName, consenterPhone);
                // This changes the consenter object before it is handed to the row, so the row's
                // data carries the label.
                augmentEntryWithAccessibility(consenter, entryAccessibilityLabel);


                TableRowData rowDataDict = new TableRowData(consenterName, consenterPhone, consenter, this);

                tableRows.add(rowDataDict);
            }

        }
    }

    @Override
    public JSONArray getListData() {
        // RETURN DATA ARRAY
        if (screenData.data.containsKey("screen_data")) {
            // The local variable shadows the field, which is why this.screenData is needed to
            // reach the screen.
            Object screenData = this.screenData.data.get("screen_data");

            if (screenData instanceof JSONObject) {
                // optJSONArray returns null when the key is missing or its value is not an array.
                return ((JSONObject) screenData).optJSONArray("authorized_consenters");
            }
        }

        return null;
    }

    @Override
    public String footerAddText() {
        if (ApiInstance.data.getScreenByName("AccountAuthorizedConsenterNew") != null) {
            return ApiInstance.activityHelper.getLocalizedString("Add an authorized consenter");
        }

        // An empty string is returned when the new-consenter screen is not configured.
        return "";
    }

    @Override
    public void onFooterButtonTapped() {
        // GO TO NEW AUTHORIZED CONSENTER SCREEN
        Screen newAuthConsenterScreen = ApiInstance.data.getScreenByName("AccountAuthorizedConsenterNew");

        BaseViewController newAuthConsenterViewController = new AuthorizedConsenterNewViewController();
        newAuthConsenterViewController.screenData = newAuthConsenterScreen;

        navigationController.showModalScreen(newAuthConsenterViewController, null);
    }

    // --------------------------------------------------------------------
    // HELPER METHODS
    // --------------------------------------------------------------------

    /**
     * Add accessibility label to JSONObject
     */
    private void augmentEntryWithAccessibility(JSONObject dictionary, String label) {
        // A fresh wrapper is built on each call, so any value already stored under CELL_DATA_KEY
        // in the consenter is replaced rather than merged.
        JSONObject existingData = new JSONObject();

        JSONObject accessibilityDataDict = new JSONObject();

        try {
            accessibilityDataDict.put(TableRowData.ACCESSIBILITY_LABEL_KEY, label);

            existingData.put(TableRowData.ACCESSIBILITY_DATA_KEY, accessibilityDataDict);

            dictionary.put(TableRowData.CELL_DATA_KEY, existingData);
        } catch (JSONException e) {
            Logger.TDLogE(this, e.getMessage());
        }
    }

    /**
     * Build accessibility string
     */
    private String buildAccessibilityString(String pcpName, String pcpPhone) {

        // With name N and phone P the result is "Button. N. P. To edit authorized consenter Double
        // tap to activate", with each fixed phrase localized.
        StringBuilder entryAccessibilityLabel = new StringBuilder();
        entryAccessibilityLabel.append(StringUtils.localized("Button"));
        entryAccessibilityLabel.append(". ");
        entryAccessibilityLabel.append(pcpName);
        entryAccessibilityLabel.append(". ");
        entryAccessibilityLabel.append(pcpPhone);
        entryAccessibilityLabel.append(". ");
        entryAccessibilityLabel.append(StringUtils.localized("To edit authorized consenter"));
        entryAccessibilityLabel.append(" ");
        entryAccessibilityLabel.append(StringUtils.localized("Double tap to activate"));

        return entryAccessibilityLabel.toString();
    }
}
