/*
 * Parses a server JSON reply into lists of screens, fields, actions and errors, and into the JSON
 * parts for hidden fields, authentication, response data, member and the pharmacy table. The
 * constructor runs the handlers in a fixed order: the fields, screens and actions handlers read
 * the stored responseJSON, so it is set first, and handleData then saves credentials or records
 * authentication failures. Parsing reaches outside the object: parsed screens are saved to
 * ApiInstance.data, a MainActivity gets its menu and unread-message count updated, and
 * authentication errors are shown on the activity. The has methods answer from the parsed lists
 * and fields.
 */
package com.gardafen.members.sdk.api;

import android.util.Pair;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.ScreenParser;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** @hide */
@SuppressWarnings({"unused"})
public final class URLResponse
{
    public String url;
    public ArrayList<Screen> responseScreens = new ArrayList<>();
    public ArrayList<Field> responseFields = new ArrayList<>();
    public ArrayList<Error> responseErrors= new ArrayList<>();
    public ArrayList<Action> responseActions = new ArrayList<>();
    public SoftReference sender = new SoftReference(null);
    public JSONObject responseJSON;
    public boolean showScreens;
    public JSONObject responseHiddenFields;
    public JSONObject responseAuthentication;
    public JSONObject responseData;
    public JSONObject responseMember;
    public Pharmacy selectedPharmacy;
    private int responseCode;

    public JSONArray responseTableData;
    private ActivityBase activity;

    public URLResponse(ActivityBase act, JSONObject data)
    {
        // A null reply leaves every list empty, every JSON part null, activity unset and
        // showScreens false.
        if (data == null) return;

        this.activity = act;

        // Stored before the handlers run, because they read the reply through this field and not
        // through the parameter.
        responseJSON = data;

        handleFields();
        handleScreens();
        handleActions();

        responseHiddenFields = data.optJSONObject("hidden_fields");

        // Listed errors are added before handleData, so an authentication error from a call
        // without an activity comes after them in responseErrors.
        handleErrors(data);

        handleData(act, data);

        // The unread count is pushed only when response_data holds the key and the activity is a
        // MainActivity; 0 is used if the value is not an int.
        if (responseData != null && responseData.has("unviewed_messages") && act instanceof MainActivity)
        {
            int unreadMessages = responseData.optInt("unviewed_messages", 0);
            MainActivity mainActivity = (MainActivity) act;
            mainActivity.mcIndicatorsHelper.updateUnreadMessages(unreadMessages);
        }
        // optBoolean gives false when the key is absent.
        showScreens = data.optBoolean("show_screens");
    }

    @Override
    public String toString()
    {
        return "URLResponse{" +
                "responseJSON=" + responseJSON +
                '}';
    }

    private void handleActions()
    {
        JSONArray actionsArray = responseJSON.optJSONArray("actions");
        if (actionsArray == null) return;

        for (int i = 0; i < actionsArray.length(); i++)
        {
            JSONObject s = actionsArray.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (s == null) continue;

            Action action = ScreenParser.parseAction(s);
            responseActions.add(action);
        }
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    private void handleData(ActivityBase act, JSONObject data)
    {
        // Without a response_data object, authentication, member and pharmacy table all stay null.
        this.responseData = data.optJSONObject("response_data");
        if (this.responseData == null) return;

        JSONObject auth = responseData.optJSONObject("authentication");
        // Sets responseAuthentication only when the block passes handleResponse, so the check
        // right after sees the outcome.
        handleAuthErrors(act, auth);
        if (responseAuthentication != null)
        {
            // A valid authentication block marks the user as logged in and stores the credential
            // through the shared API instance.
            ApiInstance.setPref("pref_did_log_in", true);
            ApiInstance.gardafenAPI.saveCredential(responseAuthentication);
        }
        responseMember = responseData.optJSONObject("member");
        if (responseData.has("primary_member"))
        {
           // primary_member replaces member whenever the key exists; if its value is not an
           // object, responseMember becomes null.
           responseMember = responseData.optJSONObject("primary_member");
        }
        responseTableData = responseData.optJSONArray("pharmacies");
    }

    private void handleAuthErrors(final ActivityBase act, JSONObject errors)
    {
        if (errors == null) return;
        final Pair<Integer, String> result = GardafenAPI.handleResponse(errors);
        // A code of -1 from handleResponse means the block is valid; any other code with its
        // message is a failure.
        if (result.first != -1)
        {
            // Without an activity (an SDK route call) the error goes to the caller's listener.
            if (act == null)
            {
                responseErrors.add(new Error(result.first, result.second));
                return;
            }
            // With an activity, the failure is only shown on the UI thread and is not added to
            // responseErrors, so hasError does not report it.
            act.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    act.showError(result.second);
                }
            });
        }
        else responseAuthentication = errors;
    }

    private void handleErrors(JSONObject data)
    {
        JSONArray errors = data.optJSONArray("errors");
        if (errors == null) return;

        for (int i = 0; i < errors.length(); i++)
        {
            String error = errors.optString(i);
            if (error == null) continue;
            // Each entry becomes an Error with code 4000 and the entry's text as its message.
            this.responseErrors.add(new Error(4000, error));
        }
    }

    private void handleFields()
    {
        JSONArray jfields = responseJSON.optJSONArray("fields");
        // A missing or empty fields array leaves responseFields empty without calling the parser.
        if (jfields == null || jfields.length() == 0) return;

        ScreenParser.parseFields(responseFields, jfields, false, null, null);
    }

    private void handleScreens()
    {
        JSONArray jscreens = responseJSON.optJSONArray("screens");
        if (jscreens == null) return;

        for (int i = 0; i < jscreens.length(); i++)
        {
            JSONObject jscreen = jscreens.optJSONObject(i);
            Screen screen = null;

            if (jscreen != null)
            {
                // Without an activity, the version code is parsed from an empty string, and that
                // result is handed to the screen parser.
                int versionCode = Misc.parseInt(activity == null ? "" : activity.getBuildVersionCode());
                screen = ScreenParser.parseScreenJson(jscreen, null, versionCode);
            }

            // Non-object entries and screens the parser returns as null are left out of the list.
            if (screen == null) continue;

            String screenActionString = "[no screen action]";
            if (screen.action != null)
            {
                screenActionString = " action: " + screen.action.type + " : " + screen.action.value;
            }

            Logger.TDLogI(this,
                    " received screen: " + screen.name +
                            " | " + screen.identifier +
                            " | " + screen.osController +
                            " | " + screenActionString +
                            " | "+ screen.hashCode);

            responseScreens.add(screen);
        }
        // Let's save the results for later use
        ApiInstance.data.saveScreens(responseScreens);

        // Screens are saved whenever a screens array exists, even if every entry was skipped; the
        // menu update is queued on the activity's handler and is given this response, whose
        // actions, errors and data are filled in by the constructor steps after handleScreens.
        if (activity instanceof MainActivity)
        {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.getHandler().post(() -> mainActivity.handleMenuScreen(this));
        }
    }

    public boolean hasData()
    {
        // Returns false in every case, whatever responseData holds.
        return false;
    }
    public boolean hasError()
    {
        return (responseErrors.size() > 0);
    }
    public boolean hasScreens()
    {
        return (responseScreens.size() > 0);
    }
    public boolean hasFields()
    {
        return (responseFields.size() > 0);
    }
    public boolean shouldShowScreens()
    {
        // True only when the reply set show_screens and at least one screen was parsed.
        return showScreens && this.hasScreens();
    }
    public boolean hasHiddenFields()
    {
        return (this.responseHiddenFields != null);
    }
    public boolean hasAuthentication()
    {
        return (this.responseAuthentication != null);
    }
    public boolean hasMember()
    {
        return (this.responseMember != null);
    }
    public boolean hasActions()
    {
        return (responseActions.size() > 0);
    }
}
