/*
 * Filters and orders a provider list after every change to the search text and every change of
 * selected filters, then redraws the table from the reordered rows. Filter selections come either
 * from a preselected dictionary in the screen data at setup or from the dismissed filter modal.
 * They are held in selectedFilters, copied into the filter link's action data and summarised in a
 * tappable label under the search field. searchFieldDidChange drops rows whose searchable term
 * lacks the search text and scores the rest by how many filter keys they match.
 * rankAndSectionShuffleList then groups rows by score, shuffles each group and puts higher scores
 * first, and the result replaces recentDataArray before setDataRows and reloadTable run.
 */
package com.gardafen.members.sdk.controllers;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.ModalDelegateAction;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NewProviderListViewController extends ProviderListViewController implements ModalDelegateAction
{
    /**
     * Wraps one provider row with a score: searchFieldDidChange adds one point per matched filter
     * key, and rankAndSectionShuffleList orders rows by that score.
     */
    private class WeightedJSONObject
    {
        /**
         * Starts at 0; a value of -1 marks the row as ignored, which isActive reports as inactive.
         */
        int rank = 0;
        JSONObject object;
        
        WeightedJSONObject(JSONObject obj)
        {
            object = obj;
        }
        
        void rankUp()
        {
            rank++;
        }
        
        void rankDown()
        {
            rank--;
        }
        
        void ignore()
        {
            rank = -1;
        }
        
        boolean isActive()
        {
            return rank > -1;
        }
        
        JSONObject getJSONObject()
        {
            return object;
        }
        
        int getRank()
        {
            return rank;
        }
    }
    
    public static final String NAME = "NewProviderListViewController";
    
    /**
     * Maps a filter key either to an ArrayList of chosen strings or to a single value, where the
     * String "Y" means a yes/no option is switched on; each update replaces the whole map rather
     * than merging into it.
     */
    private HashMap<String, Object> selectedFilters = new HashMap<>();
    private EditText searchField;
    private Field filterLinkField;
    private TextView filterDescription;
    /**
     * Per-key display settings ("text", "singular", "plural") used to word the filter summary;
     * null when screen_data has no filter_display_data.
     */
    private JSONObject filterDisplayData;
    private TextView emptyResultsLabel;
    
    @Override
    public void setupScreenWithData(Screen initScreen)
    {
        super.setupScreenWithData(initScreen);

        // Clearing any action data from the screen definition makes the filter link start with no
        // selections until one is set by this class.
        final View filterLinkView = fields.get("filter_providers_link");
        if (filterLinkView != null && (filterLinkView instanceof FieldValueHandler))
        {
            Field fl = ((FieldValueHandler) filterLinkView).getField();
            filterLinkField = fl;
            if (fl != null && fl.action != null)
            {
                fl.action.data = null;
            }
        }
        
        View searchView = fields.get("search_field");
        if (searchView != null && (searchView instanceof FormTextFieldContainer))
        {
            searchField = ((FormTextFieldContainer) searchView).editTextView;

            // Reruns the whole filter and ranking pass after every edit, so each keystroke
            // rebuilds and reloads the list.
            searchField.addTextChangedListener(new TextWatcher()
            {
                public void afterTextChanged(Editable s)
                {
                    searchFieldDidChange();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }
            });
            setLastFieldActionGo();
        }
        
        filterDescription = new TextView(activity);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = params.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        filterDescription.setLayoutParams(params);
        
        TDFont.setFont(filterDescription, TDFonts.fieldBodyFont());
        
        filterDescription.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the summary passes the filter link's action, with any selected_filters
                // payload set on it, to handleAction, just as tapping the link would.
                if (filterLinkField != null && filterLinkField.action != null)
                    handleAction(filterLinkField.action, null);
            }
        });
        
        // Margins are dp values scaled by ApiInstance.density; for example, density 3 gives 18 px
        // above and 15 px below.
        int index = -1;
        if (searchView != null)
        {
            ((ViewGroup.MarginLayoutParams)searchView.getLayoutParams()).topMargin = Math.round(ApiInstance.density * 6);
            ((ViewGroup.MarginLayoutParams)searchView.getLayoutParams()).bottomMargin = Math.round(ApiInstance.density * 5);
            index = screenItemsContainer.indexOfChild(searchView);
        }
        
        // Puts the summary directly below the search field, or first in the container when there
        // is no search field or it is not found.
        screenItemsContainer.addView(filterDescription, index == -1 ? 0 : (index + 1));
        
        Object screenData = initScreen.data.get("screen_data");
        if (screenData != null && (screenData instanceof JSONObject))
        {
            filterDisplayData = ((JSONObject) screenData).optJSONObject("filter_display_data");
        }
        
        // Added last so it sits below the list rows; searchFieldDidChange switches it between GONE
        // and VISIBLE.
        emptyResultsLabel = new TextView(activity);
        emptyResultsLabel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.topMargin = Math.round(ApiInstance.density * 75);
        emptyResultsLabel.setLayoutParams(params2);
        emptyResultsLabel.setTextColor(activity.getResources().getColor(R.color.darkGrayColor));
        TDFont.setFont(emptyResultsLabel, TDFonts.fieldBodyFont());
        emptyResultsLabel.setText(ApiInstance.activityHelper.getLocalizedString("No available providers found.\nTry changing your search term or filters."));
        emptyResultsLabel.setVisibility(View.GONE);
        
        screenItemsContainer.addView(emptyResultsLabel);
        
        // Both branches end in searchFieldDidChange, so the list is filtered and ordered once
        // before it is first shown.
        if (screenData != null && (screenData instanceof JSONObject) && ((JSONObject)screenData).has("preselected_filters_dict"))
        {
            managePreselectedFilters((JSONObject)screenData);
        }
        else
        {
            searchFieldDidChange();
        }
    }
    
    @Override
    public void onModalDismissed(BaseViewController vc, HashMap data)
    {
        // Only dismissal of the provider filter screen changes the selections; other modals are
        // ignored.
        if (vc != null && vc.screenData.name.equals("ConsultationBhNewProviderFilter"))
        {
            // A null result clears every filter rather than keeping the previous ones.
            selectedFilters = data == null ? new HashMap<String, Object>() : data;
            
            if (filterLinkField != null && filterLinkField.action != null)
            {
                // Empty selections clear the action data so the filter link carries no
                // selected_filters payload.
                if (data != null && !data.isEmpty())
                {
                    try
                    {
                        filterLinkField.action.data = new JSONObject();
                        filterLinkField.action.data.put("selected_filters", JSON.toJSON(data));
                    }
                    catch (Exception e)
                    {
                    }
                }
                else
                {
                    filterLinkField.action.data = null;
                }
                
                updateFilterDescription();
            }
            
            searchFieldDidChange();
        }
    }
    
    /**
     * Builds "Filters: " in bold followed by a light, comma-separated summary, all in the field
     * tint colour; the label is emptied when no key produces text.
     */
    private void updateFilterDescription()
    {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String filters = ApiInstance.activityHelper.getLocalizedString("Filters: ");
        ssb.append(filters);
        ssb.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface()), 0, filters.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        String result = "";
        ArrayList<String> keys = new ArrayList<>(selectedFilters.keySet());
        // Sorting the keys makes the summary order independent of HashMap iteration; for example,
        // keys "language" and "gender" always list gender first.
        Collections.sort(keys);
        
        for (String k : keys)
        {
            // Keys without display settings list their chosen values in lower case; a non-list
            // value under such a key adds nothing.
            if (filterDisplayData == null || filterDisplayData.optJSONObject(k) == null)
            {
                if (selectedFilters.get(k) != null && (selectedFilters.get(k) instanceof ArrayList))
                {
                    for (String av : (ArrayList<String>)selectedFilters.get(k))
                    {
                        if (av == null)
                        {
                            
                        }
                        else
                        {
                            if (!result.isEmpty())
                                result += ", ";
                            
                            result += av.toLowerCase();
                        }
                    }
                }
                continue;
            }
            
            Object option = selectedFilters.get(k);
            String optionTitle = filterDisplayData.optJSONObject(k).optString("text");
            String singular = filterDisplayData.optJSONObject(k).optString("singular");
            String plural = filterDisplayData.optJSONObject(k).optString("plural");
            
            // A switched-on option shows its title, and a list shows a count and a noun. For
            // example, two chosen values with singular "language" and plural "languages" give "2
            // languages", and one value gives "1 language". Keys whose settings lack the needed
            // words add nothing.
            if (!optionTitle.isEmpty() && (option instanceof String) && ((String)option).equals("Y"))
            {
                if (!result.isEmpty())
                    result += ", ";
                
                result += optionTitle;
            }
            else if (!singular.isEmpty() && !plural.isEmpty() && selectedFilters.get(k) != null && (selectedFilters.get(k) instanceof ArrayList))
            {
                if (!result.isEmpty())
                    result += ", ";
                
                ArrayList<String> a = (ArrayList<String>)selectedFilters.get(k);
                result += a.size() + " ";
                if (a.size() == 1)
                    result += singular;
                else
                    result += plural;
            }
        }
        
        if (result.isEmpty())
        {
            filterDescription.setText("");
        }
        else
        {
            ssb.append(result);
            // The light span covers only the appended values, starting right after the bold
            // "Filters: " prefix.
            ssb.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().inLight().getTypeface()), ssb.length() - result.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(fieldTintColor()), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            filterDescription.setText(ssb);
        }
    }
    
    /**
     * Recomputes the visible rows from the list data in three steps: remove rows that miss the
     * search text, score the rest against the filters, then order them and reload. Returns without
     * touching the table when getListData gives null.
     */
    private void searchFieldDidChange()
    {
        if ((recentDataArray = getListData()) == null)
            return;
        
        List<WeightedJSONObject> activeList = new ArrayList<>();
        for (int i = 0; i < recentDataArray.length(); i++)
        {
            JSONObject obj = recentDataArray.optJSONObject(i);
            // Non-object entries in the array are skipped.
            if (obj != null)
                activeList.add(new WeightedJSONObject(obj));
        }
        
        List<WeightedJSONObject> discardList = new ArrayList<>();
        
        // Matching is a case-insensitive substring test, and rows with no searchable_term are
        // kept; for example, the search "ann" keeps a row whose term is "Dr. Joanna Lee".
        if (searchField != null && !searchField.getText().toString().isEmpty())
        {
            for (int i = 0; i < activeList.size(); i++)
            {
                Object str = getSearchableTerm(activeList.get(i).getJSONObject());
                if (str != null && !str.toString().toLowerCase().contains(searchField.getText().toString().toLowerCase()))
                    discardList.add(activeList.get(i));
            }
            
            // Rows are removed after the scan so that the index loop above is not disturbed.
            if (discardList.size() > 0)
            {
                for (WeightedJSONObject item : discardList)
                {
                    activeList.remove(item);
                }
            }
        }
        
        // When filters are set, providers not accepting new patients are removed before scoring.
        if (selectedFilters.size() > 0 && activeList.size() > 0)
        {
            activeList = removeProvidersNotAcceptingPatients(activeList);
            
            // Scores add up across keys. With filters {specialty: ["anxiety"], offers_video: "Y"},
            // a row matching both ends at rank 2, a row matching either one ends at rank 1, and a
            // row matching neither stays at 0.
            for (String key : selectedFilters.keySet())
            {
                Object filter = selectedFilters.get(key);
                if (filter == null)
                {
                    
                }
                else if (filter instanceof ArrayList)
                {
                    ArrayList<String> filterArray = (ArrayList<String>)filter;
                    // Tracks the rows already credited for this key, so a row that matches two
                    // chosen values of the same key still gains only one point.
                    List<JSONObject> active = new ArrayList<>();
                    for (String category : filterArray)
                    {
                        for (int i = 0; i < activeList.size(); i++)
                        {
                            JSONObject providerJSON = activeList.get(i).getJSONObject();
                            Object provider = getFilteredHashValue(providerJSON, key);
                            if (provider == null)
                            {
                                
                            }
                            else if (provider instanceof String)
                            {
                                // A plain string value matches when it contains the chosen value;
                                // an array value must equal one of its entries, ignoring case.
                                if ((provider.toString().toLowerCase().contains(category.toLowerCase())) && (!active.contains(providerJSON)))
                                {
                                    active.add(providerJSON);
                                    activeList.get(i).rankUp();
                                }
                            }
                            else if (provider instanceof JSONArray)
                            {
                                JSONArray a = (JSONArray)provider;
                                for (int j = 0; j < a.length(); j++)
                                {
                                    Object av = a.opt(j);
                                    if (av == null)
                                        continue;
                                        
                                    if (av.toString().equalsIgnoreCase(category) && (!active.contains(providerJSON)))
                                    {
                                        active.add(providerJSON);
                                        activeList.get(i).rankUp();
                                        
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                else if (filter instanceof String && ((String)filter).equals("Y"))
                {
                    // A "Y" filter credits rows whose filterable value is Boolean true; any other
                    // filter value under a key, such as "N", scores no row.
                    for (int i = 0; i < activeList.size(); i++)
                    {
                        JSONObject providerJSON = activeList.get(i).getJSONObject();
                        Object provider = getFilteredHashValue(providerJSON, key);
                        if (provider == null || !(provider instanceof Boolean))
                        {
                            
                        }
                        else if (((Boolean)provider).booleanValue())
                        {
                            activeList.get(i).rankUp();
                        }
                    }
                }
            }
        }
        else if (selectedFilters.size() == 0 && activeList.size() > 0)
        {
            // Without filters, every remaining row gets rank 1, so all of them survive ranking as
            // one shuffled group.
            for (WeightedJSONObject ws : activeList)
                ws.rankUp();
        }
        
        // The old array is replaced before ranking, so setDataRows sees only the rows kept here.
        recentDataArray = new JSONArray();
        List<WeightedJSONObject> sl = rankAndSectionShuffleList(activeList);
        
        // When nothing is left after search and filters, including when every row scored 0, the
        // empty message is shown; setDataRows and reloadTable still run so the table is emptied.
        if (sl.size() == 0)
        {
            emptyResultsLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            for (WeightedJSONObject ws : sl)
            {
                recentDataArray.put(ws.getJSONObject());
            }
            
            emptyResultsLabel.setVisibility(View.GONE);
        }

        setDataRows();
        reloadTable();
    }
    
    /**
     * Orders rows by rank, highest first. Within each rank the order is shuffled and rows flagged
     * is_psychiatrist move to the end of their group; finally, providers not accepting new
     * patients go to the bottom. Only ranks 1 to maxRank are collected, so a row with rank 0 or
     * below never appears in the result.
     */
    private ArrayList<WeightedJSONObject> rankAndSectionShuffleList(List<WeightedJSONObject> al)
    {
        ArrayList<WeightedJSONObject> returnList = new ArrayList<>();
        
        if (al == null || al.size() == 0)
            return returnList;
        
        List<WeightedJSONObject> customInactiveList = new ArrayList<>();
        
        // maxRank stays 0 when no row scored above zero, which gives an empty result.
        int maxRank = 0;
        for (WeightedJSONObject ws : al)
        {
            if (!ws.isActive() || ws.getRank() <= 0)
                customInactiveList.add(ws);
            else if (ws.getRank() > maxRank)
                maxRank = ws.getRank();
        }
        
        if (customInactiveList.size() > 0 && maxRank > 0)
        {
            for (int i = 0; i < customInactiveList.size(); i++)
            {
                al.remove(customInactiveList.remove(i));
            }
        }
        
        Map<Integer, List<WeightedJSONObject>>  lists = new HashMap<>();
        // Builds one bucket for each rank value that occurs; for example, ranks {2,1,2} give
        // buckets 1 and 2, with two rows in bucket 2.
        for (int i = 1; i <= maxRank; i++)
        {
            List<WeightedJSONObject> mList = new ArrayList<>();
            for (WeightedJSONObject ws : al)
            {
                if (ws.getRank() == i)
                {
                    mList.add(ws);
                }
            }
            
            if (mList.size() > 0)
            {
                Collections.shuffle(mList);
                mList = moveItemsDownWithinSubset(mList);
                
                lists.put(i, mList);
            }
        }
        
        List<WeightedJSONObject> tempList;
        // Walks from the highest rank down; key 0 is never filled, so that pass adds nothing.
        for (int i = maxRank; i >= 0; i--)
        {
            tempList = lists.get(i);
            if (tempList != null && tempList.size() > 0)
            {
                returnList.addAll(tempList);
            }
        }
        
        // Applied after rank ordering, so a row not accepting new patients drops below every
        // accepting row whatever its rank.
        returnList = moveNotAcceptingPatientsToBottom(returnList);
        
        return returnList;
    }
    
    /**
     * Keeps the shuffled order but moves each row whose filterable is_psychiatrist is Boolean true
     * to the end, keeping those rows in their relative order.
     */
    private List<WeightedJSONObject> moveItemsDownWithinSubset(List<WeightedJSONObject> listIn)
    {
        // Works on a copy so that the remove and add calls do not disturb the iteration over
        // listIn.
        List<WeightedJSONObject> listOut = new ArrayList<>(listIn);
        
        for (WeightedJSONObject obj : listIn)
        {
            Object o = getFilteredHashValue(obj.getJSONObject(), "is_psychiatrist");
            
            if (o instanceof Boolean && ((Boolean)o).booleanValue())
            {
                listOut.remove(obj);
                listOut.add(obj);
            }
        }
        
        return listOut;
    }
    
    /**
     * Same move-to-end pass as moveItemsDownWithinSubset, keyed on not_accepting_new_patients
     * being Boolean true.
     */
    private ArrayList<WeightedJSONObject> moveNotAcceptingPatientsToBottom(List<WeightedJSONObject> listIn)
    {
        ArrayList<WeightedJSONObject> listOut = new ArrayList<>(listIn);
        
        for (WeightedJSONObject obj : listIn)
        {
            Object o = getFilteredHashValue(obj.getJSONObject(), "not_accepting_new_patients");
            
            if (o instanceof Boolean && ((Boolean)o).booleanValue())
            {
                listOut.remove(obj);
                listOut.add(obj);
            }
        }
        
        return listOut;
    }
    
    /**
     * Returns a copy without the rows whose filterable not_accepting_new_patients is Boolean true;
     * any other value, including a missing one, keeps the row.
     */
    private ArrayList<WeightedJSONObject> removeProvidersNotAcceptingPatients(List<WeightedJSONObject> listIn)
    {
        ArrayList<WeightedJSONObject> listOut = new ArrayList<>(listIn);
        
        for (WeightedJSONObject obj : listIn)
        {
            Object o = getFilteredHashValue(obj.getJSONObject(), "not_accepting_new_patients");
            
            if (o instanceof Boolean && ((Boolean)o).booleanValue())
            {
                listOut.remove(obj);
            }
        }
        
        return listOut;
    }
    
    /**
     * Reads obj.cell_data.filterable_hash[key], returning null when any level is missing.
     */
    private Object getFilteredHashValue(JSONObject obj, String key)
    {
        if (obj == null)
            return null;
        
        JSONObject cdd = obj.optJSONObject("cell_data");
        if (cdd == null)
            return null;
        
        JSONObject fht = cdd.optJSONObject("filterable_hash");
        if (fht == null)
            return null;
        
        Object returnObj = fht.opt(key);
        if (returnObj == null)
            return null;
        
        return returnObj;
    }
    
    /**
     * Reads obj.cell_data.searchable_term, or returns null when cell_data or the term is missing.
     */
    private Object getSearchableTerm(JSONObject obj)
    {
        if (obj == null)
            return null;
        
        JSONObject cdd = obj.optJSONObject("cell_data");
        if (cdd == null)
            return null;
        
        Object returnObj = cdd.opt("searchable_term");
        if (returnObj == null)
            return null;
        
        return returnObj;
    }
    
    /**
     * Turns preselected_filters_dict from the screen data into selectedFilters, then updates the
     * filter link, the summary and the list the same way a filter modal dismissal does.
     */
    private void managePreselectedFilters(JSONObject obj)
    {
        if (obj == null)
            return;
        
        JSONObject jo = obj.optJSONObject("preselected_filters_dict");
        HashMap<String, Object> ho = new HashMap<>();
        
        Iterator<String> it = jo.keys();
        while (it.hasNext())
        {
            String key = it.next();
            
            try
            {
                Object object = jo.get(key);
                // JSON arrays become an ArrayList<String>, the same shape the summary and the
                // scoring read; empty arrays are dropped so they do not count as a selected
                // filter. Other values, such as "Y", are stored as they are.
                if (object instanceof JSONArray)
                {
                    JSONArray a = (JSONArray)object;
                    if (a.length() > 0)
                    {
                        ArrayList<String> aa = new ArrayList<>();
                        for (int i = 0; i < a.length(); i++)
                        {
                            aa.add(a.getString(i));
                        }
                        
                        ho.put(key, aa);
                    }
                }
                else
                {
                    ho.put(key, object);
                }
            }
            catch (JSONException e)
            {
                // A key whose value cannot be read is skipped, and the remaining keys are still
                // loaded.
                e.printStackTrace();
            }
            
            // Removes each key from the source dictionary once it has been read.
            it.remove();
        }
        
        // After removal, the has check in setupScreenWithData is false for this screen data
        // object.
        obj.remove("preselected_filters_dict");
        
        selectedFilters = ho;
        if (filterLinkField != null && filterLinkField.action != null)
        {
            if (!ho.isEmpty())
            {
                try
                {
                    filterLinkField.action.data = new JSONObject();
                    filterLinkField.action.data.put("selected_filters", JSON.toJSON(ho));
                }
                catch (Exception e)
                {
                }
            }
            else
            {
                filterLinkField.action.data = null;
            }
            
            updateFilterDescription();
        }
        
        searchFieldDidChange();
    }

    @Override
    public void setLastFieldActionGo()
    {
        // Gives the search field's keyboard a Done action.
        if (searchField != null)
            searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }
}
