/*
 * Groups child rows under a section header by building one TableRowData for each entry of the raw
 * object's "rows" array and marking each one doNotAddView. The section's name doubles as its
 * header title, and its expanded state comes from the raw "expanded" flag.
 */
package com.gardafen.members.sdk.data.rows;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SectionTableRowData extends TableRowData{
    public ArrayList<TableRowData> rowData;
    public String headerTitle;

    public SectionTableRowData(final String nameLabel, final String subtitle, final JSONObject rawData, final BaseViewController viewController) {
        super(nameLabel, subtitle, rawData, viewController);
        headerTitle = nameLabel;
        // This has to come after super, because the CharSequence constructor resets expanded to
        // false.
        expanded = rawData.optBoolean("expanded", false);
        rowData = new ArrayList<>();
        JSONArray messageRows = null;

        try {
            messageRows = rawData.getJSONArray("rows");

            // A missing "rows" array, or a row without a cell_data object, ends the loop; rows
            // added before that point are kept.
            for (int i = 0; i < messageRows.length(); i++) {
                JSONObject rowObj = messageRows.getJSONObject(i);
                JSONObject cellData = rowObj.getJSONObject("cell_data");
                String nameLabelHelper = "";
                String subtitleHelper = "";

                if (cellData.has("title")) {
                    nameLabelHelper = cellData.optString("title", "");
                }
                if (cellData.has("subtitle")) {
                    subtitleHelper = cellData.optString("subtitle", "");
                }

                TableRowData tempData = new TableRowData(nameLabelHelper, subtitleHelper, rowObj, viewController);

                tempData.doNotAddView = true;
                addRow(tempData);
            }
        } catch (JSONException e) {
            // Leave list empty
        }
    }

    /**
     * contains compares with equals, which TableRowData doesn't override, so only the same
     * instance counts as a duplicate. Returns whether the row was added.
     */
    private boolean addRow(TableRowData trd) {
        boolean ret = false;
        if (rowData.contains(trd)) {
            ret = false;
        } else {
            rowData.add(trd);
            ret = true;
        }
        return ret;
    }
}
