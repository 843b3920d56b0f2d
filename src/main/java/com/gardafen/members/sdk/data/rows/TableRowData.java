/*
 * Holds the display state of one table row: labels, raw JSON, flags that choose the cell layout,
 * media IDs and an accessibility label. Every constructor takes its bar color from the view
 * controller's screen data and reads any accessibility label from the raw object's cell_data, so
 * the view controller and its screen data must be non-null. The constructors differ in how much
 * they set. The CharSequence one resets every default, and the message one reads viewed, expanded,
 * thumbnail, sender and action fields from the raw JSON. The others set only labels and raw data.
 * applyAccessibilityLabel can later replace the label with one built for a pharmacy row.
 */
package com.gardafen.members.sdk.data.rows;

import android.text.Spannable;
import android.text.SpannableString;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.message.TDMessage;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.ScreenParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableRowData {
    public Spannable subLabel;
    public Spannable subLabelLower;
    public String nameLabel;
    public String rightLabel;
    public String accessibilityLabel;
    public JSONObject rawData;
    public Action cellAction;

    public boolean enabled = true;
    public boolean viewed = false;
    public String brandColor;
    public boolean isBranded; // Does the row get colored?
    public boolean disableEllipsize = false;
    public boolean hideBottomDivider = false;
    public boolean hideFromPrinting = false;
    /**
     * -1 marks an unset index; memberID, attachmentID and both stored image IDs follow the same
     * convention.
     */
    public int rowIndex = -1;
    public String messageSenderLabel;
    public TDMessage tdMessage;
    public int memberID = -1;
    public boolean useMessageCell = false;
    public String iconPath;
    public String thumbnail;
    public boolean useHTMLBody = false;
    public boolean showCarrot = true;
    public boolean expanded = false;
    public boolean useMessageHeaderExtraCell = false;
    public int attachmentID = -1;
    public int storedImageID = -1;
    public int storedImageID2 = -1;
    public boolean isMailOrder;
    public boolean is24hr;
    public boolean doNotAddView = false;
    /**
     * Only the message constructor fills this, from message_action_fields.
     */
    public ArrayList<Field> messageActionFields = new ArrayList<>();
    /**
     * Keys for the nested path cell_data.accessibility.label that checkAccessibilityLabel reads.
     */
    public static String ACCESSIBILITY_DATA_KEY = "accessibility";
    public static String ACCESSIBILITY_LABEL_KEY = "label";
    public static String CELL_DATA_KEY = "cell_data";

    public TableRowData(final String nameLabel, final CharSequence subtitle, final JSONObject rawData, final BaseViewController viewController) {
        this.nameLabel = nameLabel;
        // Wraps the subtitle so that plain String text becomes Spannable.
        this.subLabel = new SpannableString(subtitle);
        this.enabled = true;
        this.viewed = false;
        this.rawData = rawData;
        brandColor = viewController.screenData.barColor;
        disableEllipsize = false;
        hideBottomDivider = false;
        hideFromPrinting = false;
        rowIndex = -1;
        useHTMLBody = false;
        showCarrot = true;

        expanded = false;
        useMessageCell = false;

        doNotAddView = false;
        useMessageHeaderExtraCell = false;
        memberID = -1;
        attachmentID = -1;
        storedImageID = -1;
        storedImageID2 = -1;

        // Any subject containing this phrase switches the row to the message cell; if there is no
        // subject, nothing changes.
        if (rawData.optString("subject", "").contains("A note from your doctor:")) {
            useMessageCell = true; // Consult notes use the message cell
        }
        checkAccessibilityLabel(rawData);
    }

    public String getAccessibilityLabel(){
        // Returns an empty string rather than null when no label was read or built.
        return accessibilityLabel == null ? "" : accessibilityLabel;
    }

    /**
     * Sets only raw data, bar color and accessibility label; nameLabel and subLabel stay null, and
     * every other field keeps its declared default.
     */
    public TableRowData(JSONObject rawData, BaseViewController viewController){
        this.rawData = rawData;
        brandColor = viewController.screenData.barColor;
        checkAccessibilityLabel(rawData);
    }


    public TableRowData(final String nameLabel, final Spannable subtitle, final JSONObject rawData, final BaseViewController viewController) {
        this.nameLabel = nameLabel;
        // Keeps the caller's Spannable instance itself, unlike the CharSequence constructor, which
        // wraps its subtitle.
        this.subLabel = subtitle;
        this.enabled = true;
        this.viewed = false;
        this.rawData = rawData;
        brandColor = viewController.screenData.barColor;
        checkAccessibilityLabel(rawData);
    }

    public TableRowData(final String nameLabel, final Spannable subtitle, Spannable subtitleLower, Object rawData, boolean useNewMessageCell, final BaseViewController viewController) {

        this.nameLabel = nameLabel;
        this.brandColor = viewController.screenData.barColor;
        this.subLabel = new SpannableString(subtitle);

        // rawData may be a TDMessage, in which case its raw JSON is used and the message is kept
        // in tdMessage, or it may be a JSONObject; any other type throws ClassCastException.
        if (rawData instanceof TDMessage) {
            TDMessage tdMessage = (TDMessage) rawData;
            this.rawData = tdMessage.getRawData();
            this.tdMessage = tdMessage;
        } else {
            this.rawData = (JSONObject) rawData;
        }

        // This flag helps determine if the simple or expanded version will be displayed
        useMessageCell = useNewMessageCell;

        // An empty lower subtitle becomes a single space, so "" yields " ", while null stays null.
        if (subtitleLower != null && subtitleLower.toString().isEmpty()) {
            subtitleLower = new SpannableString(" ");
        }
        // The sender falls back to a fixed default name when latest_message_sender is absent.
        messageSenderLabel = this.rawData.optString("latest_message_sender", "Gardafen");
        this.subLabelLower = subtitleLower;
        this.viewed = this.rawData.optBoolean("viewed", false);
        this.expanded = this.rawData.optBoolean("expanded", false);
        this.thumbnail = this.rawData.optString("thumbnail");

        if(this.rawData.has("message_action_fields")){
            // The list is cleared before parsing so it holds only fields from this JSON. If a
            // JSONException occurs, it is logged and the row is still built.
            this.messageActionFields.clear();
            try {
                final JSONArray messageActionFields = this.rawData.getJSONArray("message_action_fields");
                ScreenParser.parseFields(this.messageActionFields, messageActionFields, false, viewController.screenData, null);
            } catch (JSONException je) {
               Logger.TDLogE(this, "Failed to parse action fields.");
            }
        }
        checkAccessibilityLabel(this.rawData);
    }

    @Override
    public String toString() {
        return "TableRowData{" +
                "useHTMLBody=" + useHTMLBody +
                ", nameLabel='" + nameLabel + '\'' +
                ", rawData=" + rawData +
                ", messageSenderLabel='" + messageSenderLabel + '\'' +
                ", useMessageCell=" + useMessageCell +
                ", useMessageHeaderExtraCell=" + useMessageHeaderExtraCell +
                ", subLabel=" + subLabel +
                ", subLabelLower=" + subLabelLower +
                '}';
    }

    private void checkAccessibilityLabel(JSONObject rawData){
        // Reads cell_data.accessibility.label. If cell_data or accessibility isn't an object, or
        // label is missing, the exception is printed and the label keeps its earlier value.
        if(rawData.has(CELL_DATA_KEY)){
            try {
                JSONObject cellData = rawData.getJSONObject(CELL_DATA_KEY);
                if(cellData.has(ACCESSIBILITY_DATA_KEY)){
                    accessibilityLabel = cellData.getJSONObject(ACCESSIBILITY_DATA_KEY).getString(ACCESSIBILITY_LABEL_KEY);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void applyAccessibilityLabel(Pharmacy pharmacy){
        // For example, store "Main", address "12 Oak Rd", rightLabel "1.2 mi" and is24hr set give
        // three lines: Button / Main, 12 Oak Rd. Distance: 1.2 mi. Twenty four hour location. /
        // Double tap to activate. Each phrase goes through the localizer. The result replaces any
        // label read from cell_data.
        StringBuilder accessibilityLabelBuilder = new StringBuilder();
        accessibilityLabelBuilder.append(ApiInstance.activityHelper.getLocalizedString("Button"));
        accessibilityLabelBuilder.append("\n");
        accessibilityLabelBuilder.append(pharmacy.storeName).append(", ").append(pharmacy.addressString).append(". ");
        // The distance sentence appears only when rightLabel holds text.
        if (this.rightLabel != null && !this.rightLabel.isEmpty()) {
            accessibilityLabelBuilder.append(ApiInstance.activityHelper.getLocalizedString("Distance: ")).append(this.rightLabel).append(". ");
        }

        // is24hr wins over isMailOrder; when neither is set, no location sentence is added.
        if (is24hr) {
            accessibilityLabelBuilder.append(ApiInstance.activityHelper.getLocalizedString("Twenty four hour location."));
        } else if (isMailOrder) {
            accessibilityLabelBuilder.append(ApiInstance.activityHelper.getLocalizedString("Mail order location."));
        }
        accessibilityLabelBuilder.append("\n").append(ApiInstance.activityHelper.getLocalizedString("Double tap to activate"));

        accessibilityLabel = accessibilityLabelBuilder.toString();
    }
}
