/*
 * Loads the translation table from a bundled JSON asset chosen by device language and rewrites it
 * into ApiInstance.translations. loadTranslationsFile picks and reads the file, parseTranslations
 * normalizes placeholders so entries work with String.format, and defaultNetworkError returns the
 * generic error text, localized when an activity helper exists.
 */
package com.gardafen.members.sdk.utils;

import com.gardafen.members.sdk.ActivityHelper;
import com.gardafen.members.sdk.ApiInstance;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Localization {

    public static String getSystemLanguage() {
        return ApiInstance.appContext.getResources().getConfiguration().locale.getLanguage();
    }

    public static void loadTranslationsFile() {
        try {
            //have to be two letter language codes here, no minus signs
            String language = new HashSet<String>(Arrays.asList("es", "pt", "fr")).contains(Localization.getSystemLanguage().toLowerCase()) ? Localization.getSystemLanguage().toLowerCase() : "en";
            String fileContent = Misc.loadFileFromAssets(ApiInstance.appContext, "gardafen_sdk/translations/" + language + ".json");
            parseTranslations(new JSONObject(fileContent));
        } catch(Exception ex) {
            Logger.TDLogE(Misc.class, "exception parsing translations file: " + ex.getMessage());
        }
    }

    static void parseTranslations(JSONObject trJson) throws JSONException {

        HashMap<String, Object> trMap = JSON.toMap(trJson);
        // The table is replaced rather than merged.
        ApiInstance.translations.clear();

        for (Map.Entry<String, Object> entry : trMap.entrySet()) {
            // Nested objects, arrays and numbers are skipped; only string values become
            // translations.
            if (!(entry.getValue() instanceof String)) {
                continue;
            }
            // Keys get the same rewrite as values so that lookups using %s keys match. Example:
            // "%d of %@" followed by a newline becomes "%s of %s " followed by a space, so callers
            // pass numbers to %s.
            String key = entry.getKey().replaceAll("%@", "%s").replaceAll("\\\n", " ").replaceAll("%d", "%s");
            String value = ((String)entry.getValue()).replaceAll("%@", "%s").replaceAll("\\\n", " ").replaceAll("%d", "%s");
            ApiInstance.translations.put(key, value);
        }
    }
    
    public static String defaultNetworkError(){
        ActivityHelper activityHelper = ApiInstance.activityHelper;
        if (activityHelper != null) {
            return activityHelper.getLocalizedString("There has been an error. Please try again later.");
        } else {
            return "There has been an error. Please try again later.";
        }
    }
}
