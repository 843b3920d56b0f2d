package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.data.rows.TableRowData;

import org.json.JSONObject;

/**
 * List of the member's uploaded images. Each row's member_id and member_attachment_id name its
 * image, which the row shows as its thumbnail.
 */
public final class ImagesListViewController extends ListViewController {

    @Override
    public void setDataRows() {
        super.setDataRows();
        for (TableRowData row : tableRows) {
            JSONObject item = row.rawData;
            row.memberID = item.optInt("member_id", -1);
            row.attachmentID = item.optInt("member_attachment_id", -1);
        }
    }
}
