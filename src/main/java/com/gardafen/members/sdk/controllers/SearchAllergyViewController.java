/*
 * Searches allergy items as the user types and opens an add-allergy screen for the chosen row.
 * Each non-empty term starts an AsyncTask that calls searchEHRItem with "/ehr/allergy_search_v2".
 * The response is applied only if its term still equals lastSearchTerm, so late replies to older
 * terms are dropped. Selecting a row prefills the reactant name, stores selectionParams as
 * "screen_data", passes the delegate on and pushes AddAllergyViewController.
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

public final class SearchAllergyViewController extends SearchViewController {

	public static final String NAME = "SearchAllergyViewController";

	/**
	 * Newest term sent to the server; "" after the field is cleared. onPostExecute compares each
	 * response's term against it.
	 */
	private String lastSearchTerm = "";

	// -----------------------------------------
	// SearchViewController overrides
	@Override
	public void reloadData(String searchTerm) {
		super.reloadData(searchTerm);

		// search, or clear results when the term is empty
		if (searchTerm.length() > 0) {
			lastSearchTerm = searchTerm;
			new SearchAllergyTask().execute(lastSearchTerm);
		} else {
			lastSearchTerm = "";
			searchField.stopLoading();
			filteredArray.clear();
			searchResultsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public String getTextForIndex(int index) {
		// optString gives "" when a row has no "name".
		return filteredArray.get(index).optString("name");
	}

	@Override
	public void onRowSelected(int index) {
		super.onRowSelected(index);
		pushNextScreen();
	}

	// -----------------------------------------
	// Implementation
	private void pushNextScreen() {
		// Returns quietly when no "AddAllergy" screen is defined.
		Screen screen = ApiInstance.data.getScreenByName("AddAllergy");
		if (screen == null)
			return;

		// prefill the reactant name from the selection
		Field fieldAllergyReactant = Field.getFieldByName(screen.fields, "allergy_reactantName");

		if (selectionParams != null && fieldAllergyReactant != null) {
			fieldAllergyReactant.text = selectionParams.optString("name");
		}

		// set information about the selected item
		screen.data.put("screen_data", selectionParams);

		// assign original delegate
		screen.delegate = screenData.delegate;

		BaseViewController addAllergyVC;
		addAllergyVC = new AddAllergyViewController();
		addAllergyVC.screenData = screen;
		navigationController.pushViewController(addAllergyVC, true);
	}

	// -----------------------------------------
	// SearchAllergyTask class
	private class SearchAllergyTask extends AsyncTask<String, Void, Pair<String, JSONObject>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			searchField.startLoading();
		}

		@Override
		protected Pair<String, JSONObject> doInBackground(String... params) {
			Thread.currentThread().setName("td__SearchAllergyTask");
			String searchTerm = params[0];

			Pair<String, JSONObject> response;
			response = ApiInstance.gardafenAPI.searchEHRItem(mainAct, searchTerm, "/ehr/allergy_search_v2");

			return response;
		}

		@Override
		protected void onPostExecute(Pair<String, JSONObject> result) {
			super.onPostExecute(result);

			// A null term in the result is treated as a failed request; the spinner stops and the
			// current rows stay.
			if (result.first == null) {
				searchField.stopLoading();
				return;
			}

			// For a stale term the spinner is left running, because the newer request is still
			// pending.
			if (result.first.equals(lastSearchTerm)) {

				searchField.stopLoading();

				try {
					// Any failure here, such as a missing "medical_allergies" array, empties the
					// list.
					JSONArray jsonArray = result.second.getJSONArray("medical_allergies");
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
