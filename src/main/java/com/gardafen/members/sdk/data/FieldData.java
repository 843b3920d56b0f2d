/*
 * Parses the field_data JSON of a field into a header title and subtitle, a list of header action
 * entries and a list of message details, and keeps the raw object as well. The constructor does
 * the parsing. parseActions and parseMessageDetails each build a new list, log and skip any
 * element whose parsing throws JSONException, and return an empty list when the array is absent.
 * ConsultationAction reads one action entry and turns its nested action object into an Action
 * through ScreenParser.
 */
package com.gardafen.members.sdk.data;

import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.ScreenParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FieldData {
    public Field field;
    public String headerSubtitle;
    public String headerTitle;
    public ArrayList<ConsultationAction> actions;
    public ArrayList<MessageDetail> details;

    /** The raw field_data JSON this object was parsed from. */
    public JSONObject rawFieldData;


    public FieldData() { }

    /**
     * With a null field the object stays empty and fieldData is never read; with a non-null field,
     * fieldData must not be null, or the first optString call throws.
     */
    public FieldData(JSONObject fieldData, Field field) {
        if (field == null) {
            return;
        }
        this.rawFieldData = fieldData;
        this.field = field;

        // optString returns an empty string, not null, when a header key is absent.
        this.headerSubtitle = fieldData.optString("header_subtitle");
        this.headerTitle = fieldData.optString("header_title");
        // Runs after field is set because parseMessageDetails passes this.field to every
        // MessageDetail.
        this.actions = parseActions(fieldData.optJSONArray("header_action_fields"));
        this.details = parseMessageDetails(fieldData.optJSONArray("header_details"));
    }

    public ArrayList<ConsultationAction> parseActions(JSONArray actionsArray) {
        ArrayList<ConsultationAction> consultationActions = new ArrayList<>();

        if (actionsArray != null) {
            for (int i = 0; i < actionsArray.length(); i++) {
                try {
                    JSONObject actionObject = actionsArray.getJSONObject(i);
                    // ConsultationAction catches its own parse errors, so a malformed entry is
                    // still added with some members null; only an element that is not a JSON
                    // object is skipped here.
                    ConsultationAction action = new ConsultationAction(actionObject);

                    consultationActions.add(action);
                } catch (JSONException e) {
                    Logger.TDLogE(this, "Failed to parse field data action.");
                }
            }
        }

        return consultationActions;
    }


    public ArrayList<MessageDetail> parseMessageDetails(JSONArray detailsArray) {
        ArrayList<MessageDetail> messageDetails = new ArrayList<>();

        if (detailsArray != null) {
            for (int i = 0; i < detailsArray.length(); i++) {
                try {
                    JSONObject obj = detailsArray.getJSONObject(i);
                    // Each detail receives the field set by the constructor; called on an instance
                    // from the no-argument constructor, it passes null.
                    messageDetails.add(new MessageDetail(obj, field));
                } catch (JSONException e) {
                    Logger.TDLogE(this, "Failed to parse message detail.");
                }
            }
        }

        return messageDetails;
    }

    public JSONObject getRawFieldData() { return rawFieldData; }


    /**
     * Non-static inner class, so each instance is tied to the FieldData that created it.
     */
    public class ConsultationAction {
        String name;
        String title;
        String leftImage;
        String textColor;
        Action action;
        JSONObject jsonObject;

        /**
         * name, title and textColor are required keys, leftImage is optional and action must be an
         * object. Keys are read in order, so the first missing required key stops parsing and
         * leaves that member and every later one null, while jsonObject is always kept.
         */
        ConsultationAction(JSONObject actionObject) {
            try {
                this.jsonObject = actionObject;
                this.name = actionObject.getString("name");
                this.title = actionObject.getString("title");
                this.leftImage = actionObject.optString("leftImage");
                this.textColor = actionObject.getString("textColor");

                JSONObject ActionObject = actionObject.getJSONObject("action");
                action = ScreenParser.parseAction(ActionObject);
            } catch (JSONException e) {
                Logger.TDLogE(this, "Failed to parse consultation action.");
            }
        }



        @Override
        public String toString() {
            return "ConsultationAction{" +
                    "action=" + action +
                    ", name='" + name + '\'' +
                    ", title='" + title + '\'' +
                    ", leftImage='" + leftImage + '\'' +
                    ", textColor='" + textColor + '\'' +
                    '}';
        }


        // ------------------------------------------------------------
        // Getters

        public Action getAction() {
            return action;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }

        public String getLeftImage() {
            return leftImage;
        }

        public String getTextColor() {
            return textColor;
        }

        public JSONObject getJsonObject() {
            return jsonObject;
        }
    }


    @Override
    public String toString() {
        return "FieldData{" +
                "field=" + field +
                ", headerSubtitle='" + headerSubtitle + '\'' +
                ", headerTitle='" + headerTitle + '\'' +
                ", actions=" + actions +
                ", details=" + details +
                '}';
    }

}
