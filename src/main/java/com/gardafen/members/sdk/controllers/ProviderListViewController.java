/*
 * Turns the screen data's providers array into provider rows. getListData picks the array out of
 * the screen data, and setDataRows reads recentDataArray to build one ProviderTableRowData per
 * item that has cell_data, copying its labels and the boolean flags of its filterable_hash.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.data.rows.ProviderTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.Misc;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List of providers to choose from: one BHProviderCellView per provider of the screen data, with
 * the flags and labels of its cell_data.
 */
public class ProviderListViewController extends ListViewController {

    @Override
    public JSONArray getListData() {
        // Yields null when providers is missing or is not a JSON array.
        Object providers = Misc.screenDataObject(screenData, "providers");
        return providers instanceof JSONArray ? (JSONArray) providers : null;
    }

    @Override
    public void setDataRows() {
        // Cleared first so each call rebuilds the list rather than appending.
        tableRows.clear();
        if (recentDataArray == null) return;
        for (int i = 0; i < recentDataArray.length(); i++) {
            JSONObject item = recentDataArray.optJSONObject(i);
            JSONObject cell = item == null ? null : item.optJSONObject(TableRowData.CELL_DATA_KEY);
            // Items without cell_data get no row, so there can be fewer rows than items.
            if (cell == null) continue;
            JSONObject flags = cell.optJSONObject("filterable_hash");
            // Without filterable_hash, all four flags read false.
            if (flags == null) flags = new JSONObject();

            ProviderTableRowData row = new ProviderTableRowData(cell.optString("title"), cell.optString("subtitle"), item, this);
            row.graySubtitle = cell.optString("gray_subtitle");
            row.profileImage = cell.optString("profile_image");
            row.locationSubtitle = cell.optString("location_subtitle");
            // Stays null when absent, unlike the other labels, which fall back to "".
            row.availableNow = cell.optString("available_now", null);
            row.vpcpLabel = cell.optString("vpcp_label");
            row.vpcpTooltip = cell.optString("vpcp_tooltip");
            row.bhIsPsychiatrist = flags.optBoolean("is_psychiatrist");
            row.bhNotAcceptingNewPatients = flags.optBoolean("not_accepting_new_patients");
            row.bhAcceptsVideo = flags.optBoolean("accepts_video");
            row.bhCanPrescribe = flags.optBoolean("can_prescribe");
            // Index among the rows, not the items: if item 1 is skipped, item 2 gets rowIndex 1.
            row.rowIndex = tableRows.size();
            tableRows.add(row);
        }
    }
}
