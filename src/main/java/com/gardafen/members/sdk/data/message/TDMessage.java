/*
 * Builds a message record from one JSON object by passing the object to TDMessageBase and then
 * filling the message's own fields, plus the base's updated time, viewed flag and prefixed ID. It
 * also precomputes a display string for the update time, picking one of three formats by how
 * recent that time is. Parsing stops at the first missing or mistyped required key. The error is
 * logged, and every field after that point keeps its default.
 */
package com.gardafen.members.sdk.data.message;

import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public final class TDMessage extends TDMessageBase {

    /**
     * Goes in front of message_id to form the base ID, so "482" becomes "M482".
     */
    private final String ID_PREFIX = "M";
    public String consultationID = "";
    public String updatedAtCleanStr;
    public DateTime updatedAtClean;
    public String latestMessage = "";
    public String subject = "";
    public String messageID = "";
    public int numThreads = 0;

    public TDMessage(JSONObject d) {
        super(d);
        // Extract the necessary data from the JSONObject

        try {
            consultationID = d.getString("consultation_id");
            setUpdatedAt(d.getString("updated_at")); // Update base class
            updatedAtClean = Misc.dateTimeFromRawFormatMCV2(getUpdatedAt());

            // A time on the same calendar day shows as a short clock time. Otherwise, any time
            // after exactly seven days ago, including a future one, shows the weekday name, and
            // anything older shows MM/dd/yy.
            final DateTime today = new DateTime();
            if (today.toLocalDate().equals(updatedAtClean.toLocalDate())) {
                updatedAtCleanStr = sameDayDateFormat();
            } else if (today.minusDays(7).isBefore(updatedAtClean)) {
                updatedAtCleanStr = sameWeekDateFormat();
            } else {
                updatedAtCleanStr = shortDateFormat(); // To be used for all other cases
            }

            latestMessage = d.optString("latest_message");
            subject = d.getString("subject");
            messageID = d.getString("message_id");
            setViewed(d.getBoolean("viewed"));
            // The literal text "null" is treated as a missing ID and leaves the base ID unset.
            if(messageID != null && !messageID.equals("null")) {
                setId(ID_PREFIX + messageID); // Update base class
            }

            if (d.has("thread_count")) {
                try {
                    // A value that isn't a whole number leaves numThreads at 0.
                    numThreads = Integer.parseInt(d.getString("thread_count"));
                } catch (NumberFormatException nfe) {
                    // Value not a number, ignore
                }
            }
        } catch (JSONException e) {
            Logger.TDLogE(this, "Error parsing TD Message " + e.getMessage());
        }

    }

    @Override
    public String toString() {
        return "TDMessage{" +
                "rawData=" + getRawData() +
                ", subject='" + subject + '\'' +
                ", latestMessage='" + latestMessage + '\'' +
                '}';
    }

    private String shortDateFormat() {
        final StringBuilder dateBuilder = new StringBuilder();

        // Month and day are zero-padded and the year keeps the last two characters of its text, so
        // 5 March 2021 becomes "03/05/21".
        if (updatedAtClean.getMonthOfYear() < 10) dateBuilder.append("0");
        dateBuilder.append(updatedAtClean.getMonthOfYear());
        dateBuilder.append("/");

        if (updatedAtClean.getDayOfMonth() < 10) dateBuilder.append("0");
        dateBuilder.append(updatedAtClean.getDayOfMonth());
        dateBuilder.append("/");

        dateBuilder.append(updatedAtClean.year().getAsShortText().substring(2));

        return dateBuilder.toString();
    }

    private String sameDayDateFormat() {
        return DateTimeFormat.shortTime().print(updatedAtClean);
    }

    private String sameWeekDateFormat() {
        return updatedAtClean.dayOfWeek().getAsText();
    }

}
