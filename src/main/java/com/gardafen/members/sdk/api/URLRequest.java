/*
 * Builds the URL and parameter map for a request. Parameters come either from a JSON object
 * through populateParams, or from a screen controller through addParamsFromBaseViewController,
 * which reads each field view's value and then the screen's hidden fields. copy gives the new
 * request its own map, though the values inside it are still shared with the source.
 */
package com.gardafen.members.sdk.api;

import android.view.View;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** @hide */
@SuppressWarnings({"unused"})
public final class URLRequest
{
    public String url = "";
    public HashMap<String, Object> params = new HashMap<>();

    public URLRequest copy()
    {
        URLRequest u = new URLRequest();
        u.url = new String(url);
        // A new HashMap over the same entries: puts and removes on the copy leave this request's
        // map as it was, but mutable values such as lists are shared.
        u.params = new HashMap<>(this.params);
        return u;
    }

    public void populateParams(JSONObject jp)
    {
        if (jp != null)
        {
            try
            {
                // If the conversion throws, nothing is added and params keeps its earlier
                // contents.
                this.params.putAll(JSON.toMap(jp));
            } catch (Exception e)
            {
                // don't do anything!
            }
        }
    }

    public void addParamsFromBaseViewController(BaseViewController fromVC)
    {
        for (Map.Entry<String, View> entry : fromVC.fields.entrySet())
        {
            View v = entry.getValue();
            // Only views that implement FieldValueHandler carry a Field; all other entries are
            // skipped.
            if (!(v instanceof FieldValueHandler)) continue;

            FieldValueHandler fvh = ((FieldValueHandler) v);
            Field f = fvh.getField();
            if (f == null) continue;

            View viw = f.view;

            if (viw == null) continue;

            // The value is read from the view stored on the Field, not from the map entry's own
            // view, and the cast requires that view to implement FieldValueHandler.
            Object data = ((FieldValueHandler) viw).getFieldValue();
            if (data == null) continue;

            if (data instanceof HashMap)
            {
                // Map values are merged straight in, so their keys overwrite any value already set
                // under the same key.
                params.putAll((HashMap<String, Object>) data);
            }
            else if (data instanceof JSONObject && f.params.contains("TDFieldOptionIsTreatment"))
            {
                try
                {
                    // Treatment fields gather values into lists by key: two fields that both give
                    // "dose" end up as dose -> [first value, second value].
                    HashMap<String, Object> mapData = JSON.toMap((JSONObject) data);
                    for (String key : mapData.keySet())
                    {
                        if (params.containsKey(key))
                        {
                            // An entry already under this key must be an ArrayList, as built in
                            // the branch below.
                            ArrayList<Object> temp = (ArrayList<Object>) params.get(key);
                            temp.add(mapData.get(key));
                            params.put(key, temp);
                        }
                        else
                        {
                            ArrayList<Object> temp = new ArrayList<>();
                            temp.add(mapData.get(key));
                            params.put(key, temp);
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else if (!f.requestKey.isEmpty())
            {
                // requestKey wins over name; only an empty requestKey falls through to the name
                // branch.
                params.put(f.requestKey, data);
            }
            else if (f.name != null)
            {
                params.put(f.name, data);
                if (f.name.equals("email_address"))
                {
                    // The same value is also sent as its own confirmation entry.
                    params.put("email_address_confirmation", data);
                }
            }
        }

        if (fromVC.screenData.hiddenFields != null)
        {
            for (Field f : fromVC.screenData.hiddenFields)
            {
                Logger.TDLogI(this, " addParamsFromBaseViewController: adding hidden field to params: " + f.name + " : " + f.text);
                // Hidden fields only fill keys that are still unset, so a value taken from a
                // visible field is kept.
                if (f.name != null && !params.containsKey(f.name))
                {
                    params.put(f.name, f.text);
                }
            }
        }
    }
}
