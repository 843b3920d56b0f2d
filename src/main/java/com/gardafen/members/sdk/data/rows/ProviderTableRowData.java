/*
 * Row data for a provider listing, with public fields for labels, tooltip, image, availability and
 * bh-prefixed flags that callers set after construction. The constructor only passes its arguments
 * to TableRowData's CharSequence constructor.
 */
package com.gardafen.members.sdk.data.rows;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

import org.json.JSONObject;

public final class ProviderTableRowData extends TableRowData{
    public String vpcpLabel;
    public String vpcpTooltip;
    public boolean bhIsPsychiatrist;
    public boolean bhAcceptsVideo;
    public String graySubtitle;
    public boolean bhNotAcceptingNewPatients;
    public boolean bhCanPrescribe;
    public String profileImage;
    public String availableNow;
    public String locationSubtitle;

    public ProviderTableRowData(final String nameLabel, final String subtitle, final JSONObject rawData, final BaseViewController viewController) {
        super(nameLabel,subtitle, rawData, viewController);
    }
}
