/*
 * Reads a title, a value, a full-line flag and optional links from one JSON object and keeps them
 * as public fields.
 */
package com.gardafen.members.sdk.data;

import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.utils.extensions.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One title and value block of a message header, from an entry of "header_details".
 */
public final class MessageDetail {
    public String title;
    public String value;
    public List<Link> links = new ArrayList<>();
    public boolean isFullLine;

    public MessageDetail(JSONObject obj, Field field) {
        // A missing title or value becomes an empty string, and a missing "full_line" becomes
        // false.
        title = obj.optString("title");
        value = obj.optString("value");
        isFullLine = obj.optBoolean("full_line");
        JSONArray jLinks = obj.optJSONArray("links");
        // Without a "links" array the list stays empty; otherwise ScreenParser builds the links
        // for the given field with no option attached.
        if (jLinks != null) {
            links = ScreenParser.parseLinks(JSONUtils.asJsonObjectList(jLinks), null, field);
        }
    }

    public boolean isFullLine() {
        return isFullLine;
    }
}
