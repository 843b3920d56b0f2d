/*
 * Row data for a filter row, holding a header title, the selected filter values and the row's
 * view. The String subtitle selects TableRowData's CharSequence constructor, which resets every
 * default.
 */
package com.gardafen.members.sdk.data.rows;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.rows.FilterRowView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class FilterTableRowData extends TableRowData{
    public String headerTitle;
    public ArrayList<String> selectedFilter;
    public FilterRowView filterRowView;

    public FilterTableRowData(final String nameLabel, final String subtitle, final JSONObject rawData, final BaseViewController viewController) {
        super(nameLabel, subtitle, rawData, viewController);
    }
}
