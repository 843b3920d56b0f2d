package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.data.rows.SectionTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;

import org.json.JSONObject;

/**
 * A list of expandable sections: each item of the list data becomes a SectionRowView headed by its
 * cell_data title and holding the item's rows.
 */
public class SectionedListViewController extends ListViewController {

    @Override
    public void setDataRows() {
        tableRows.clear();
        if (recentDataArray == null) return;
        for (int i = 0; i < recentDataArray.length(); i++) {
            JSONObject section = recentDataArray.optJSONObject(i);
            if (section == null) continue;
            JSONObject cell = section.optJSONObject(TableRowData.CELL_DATA_KEY);
            if (cell == null) cell = new JSONObject();
            SectionTableRowData row = new SectionTableRowData(cell.optString("title"), cell.optString("subtitle"), section, this);
            row.rowIndex = tableRows.size();
            tableRows.add(row);
        }
    }
}
