package com.gardafen.members.sdk.controllers;

import android.Manifest;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;

import org.json.JSONObject;

/**
 * The home screen's card of an upcoming consult. Its screen data carries the consult's id (hidden
 * field consult_id) and the video credentials (video_auth_details, keyed by consult id) that the
 * video room uses.
 */
public class UpcomingConsultViewController extends BaseViewController {

    public long consultId = -1;

    /** The consult_id hidden field as a number; -1 when it is missing or not a number. */
    public long getConsultIdFromHiddenFields() {
        if (screenData != null) {
            for (Field field : screenData.hiddenFields) {
                if ("consult_id".equals(field.name)) {
                    try {
                        return Long.parseLong(field.text.trim());
                    } catch (NumberFormatException | NullPointerException e) {
                        Logger.TDLogE(this, " invalid consult_id: " + field.text);
                    }
                }
            }
        }
        return -1;
    }

    /** The video credentials of the consult, or null. */
    public JSONObject getVideoAuthDetails(long consultId) {
        Object details = Misc.screenDataObject(screenData, "video_auth_details");
        return details instanceof JSONObject ? ((JSONObject) details).optJSONObject(String.valueOf(consultId)) : null;
    }

    /** Camera and microphone are both allowed. */
    public boolean hasVideoPermission() {
        return activity != null
                && Misc.isPermissionGranted(activity, Manifest.permission.CAMERA)
                && Misc.isPermissionGranted(activity, Manifest.permission.RECORD_AUDIO);
    }
}
