/*
 * Runs the employer search screen: as text is typed, a background lookup fetches matching
 * companies and the results list shows each one's "tag_name". Every reload first clears
 * selectionParams. handleAction refuses to submit until selectionParams is non-null again. Text
 * shorter than three characters empties the list without a request, and a lookup result is applied
 * only if the field still holds at least three characters when it arrives.
 */
package com.gardafen.members.sdk.controllers.registration;

import android.os.AsyncTask;
import android.util.Pair;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.SearchViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EmployerSearchViewController extends SearchViewController {
    public static final String NAME = "EmployerSearchViewController";


    @Override
    public void reloadData(final String swipeArg) {
        super.reloadData(swipeArg);
        // Any change to the search text drops the earlier selection, so handleAction blocks
        // submission until selectionParams is set again.
        selectionParams = null;

        // For example, "ab" clears the results, while "abc" starts a lookup with "abc".
        if (swipeArg.length() >= 3) {
            new LookupCompanyTask().execute(swipeArg);
        } else {
            filteredArray.clear();
            searchResultsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getTextForIndex(final int index) {
        // An index outside filteredArray gives an empty label rather than an exception.
        try {
            return filteredArray.get(index).optString("tag_name");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void handleAction(final Action action, final Field field) {
        // Blocked cases are a url action raised from a field, or an ActivationLookup action going
        // to registrations_search_results, while no company is selected.
        if ((field != null && action.type.equals("url") && selectionParams == null) ||
                (screenData.name.equals("ActivationLookup") && selectionParams == null && action.value.contains("registrations_search_results"))) {
            mainAct.showError(ApiInstance.activityHelper.getLocalizedString("A valid company name must be selected"));
        } else {
            super.handleAction(action, field);
        }
    }


    private class LookupCompanyTask extends AsyncTask<String, Void, Pair<Boolean, JSONObject>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            searchField.startLoading();
        }

        @Override
        protected Pair<Boolean, JSONObject> doInBackground(final String... params) {
            // Names the worker thread after this task class.
            Thread.currentThread().setName("td__" + this.getClass().getSimpleName());

            return ApiInstance.gardafenAPI.lookupCompanyByTag(mainAct, params[0]);
        }

        @Override
        protected void onPostExecute(final Pair<Boolean, JSONObject> response) {
            super.onPostExecute(response);
            searchField.stopLoading();

            // The text is checked again because the user may have shortened it while the request
            // ran, and a late response must not refill a list that was just cleared. A failed
            // response leaves the list unchanged.
            if (response.first && searchField.editTextView.getText().length() >= 3) {
                try {
                    final JSONArray arr = response.second.getJSONArray("tags");
                    filteredArray.clear();

                    for (int i = 0; i < arr.length(); i++) {
                        filteredArray.add(arr.getJSONObject(i));
                    }

                    searchResultsAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    filteredArray.clear();
                    searchResultsAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
