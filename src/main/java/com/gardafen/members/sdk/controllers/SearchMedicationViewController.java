/*
 * Searches medications as the user types and opens an add-medication screen for the chosen row.
 * Each non-empty term starts an AsyncTask that calls searchEHRItem with "ehr/drug_search" and
 * reads rows from the "data" array. Only a reply whose term equals lastSearchTerm updates
 * filteredArray, so older replies that arrive late are discarded. On selection the medication name
 * is prefilled, selectionParams is stored as "screen_data", the delegate is passed on, and
 * AddMedicationViewController is pushed.
 */
package com.gardafen.members.sdk.controllers;

import android.os.AsyncTask;
import android.util.Pair;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.SearchViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchMedicationViewController extends SearchViewController {

	public static final String NAME = "SearchMedicationViewController";

	/**
	 * Newest term sent; "" after a clear, so no in-flight reply matches it.
	 */
	private String lastSearchTerm = "";
	/**
	 * Holds only the most recently started task; each non-empty term replaces it.
	 */
	AsyncTask<String, Void, Pair<String, JSONObject>> searchTask;

	@Override
	public String getTextForIndex(int index) {
		return filteredArray.get(index).optString("name");
	}

	@Override
	public void reloadData(String searchTerm) {
		super.reloadData(searchTerm);

		// search, or clear results when the term is empty
		if (searchTerm.length() > 0) {
			lastSearchTerm = searchTerm;
			searchTask = (new SearchMedicationTask()).execute(searchTerm);
		} else {
			lastSearchTerm = "";
			searchField.stopLoading();
			filteredArray.clear();
			searchResultsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onRowSelected(int index) {
		super.onRowSelected(index);
		pushNextScreen();
	}

	/**
	 * Returns quietly without an "AddMedication" screen. The selection is stored and the delegate
	 * passed on before the push, so the next screen receives both.
	 */
	protected void pushNextScreen() {
		Screen screen = ApiInstance.data.getScreenByName("AddMedication");
		if (screen == null)
			return;

		BaseViewController vc = new AddMedicationViewController();
		vc.screenData = screen;

		// set information about the selected item
		screen.data.put("screen_data", selectionParams);
		// assign original delegate
		screen.delegate = screenData.delegate;

		Field fieldMedicationName = Field.getFieldByName(screen.fields, "medication_name");
		// optString fills in "" when the selected row has no "name".
		if (selectionParams != null && fieldMedicationName != null) {
			fieldMedicationName.text = selectionParams.optString("name");
		}

		navigationController.pushViewController(vc, true);
	}

	// -----------------------------------------
	// SearchMedicationTask class
	protected class SearchMedicationTask extends AsyncTask<String, Void, Pair<String, JSONObject>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			searchField.startLoading();
		}

		@Override
		protected Pair<String, JSONObject> doInBackground(String... params) {
			Thread.currentThread().setName("td__SearchMedicationTask");
			String searchTerm = params[0];

			Pair<String, JSONObject> response;

			response =
					ApiInstance.gardafenAPI.searchEHRItem(mainAct, searchTerm, "ehr/drug_search");

			return response;
		}

		@Override
		protected void onPostExecute(Pair<String, JSONObject> result) {
			super.onPostExecute(result);

			// A null term means the request failed; the spinner stops and the shown rows are kept.
			if (result.first == null) {
				searchField.stopLoading();
				return;
			}

			// Replies for older terms are ignored and the spinner keeps running for the newer
			// request.
			if (result.first.equals(lastSearchTerm)) {
				// Stop Spinner
				searchField.stopLoading();

				try {
					// A missing "data" array or a null body throws, and the list is emptied.
					JSONArray jsonArray = result.second.getJSONArray("data");
					filteredArray.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						filteredArray.add(jsonArray.getJSONObject(i));
					}
					searchResultsAdapter.notifyDataSetChanged();

				} catch (Exception e) {
					// request error
					searchField.stopLoading();
					filteredArray.clear();
					searchResultsAdapter.notifyDataSetChanged();
				}

			}
		}
	}
}
