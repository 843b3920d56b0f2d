/*
 * Turns a form field flagged with the search option into an autocomplete box backed by a results
 * list that sits in the screen's item container. Typing or activating the field reveals the list.
 * The list's layout listener then scrolls the field to the top, hides the fields below it and
 * stretches the list to the bottom of the root view. Any text change clears the last selection and
 * calls reloadData with the query. Choosing a row by touch or by space/enter writes its text back
 * without firing the watcher, keeps the row's JSON object as selectionParams for the next URL
 * request, and animates the list away.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.AccessibleListView;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchViewController extends BaseViewController {

    /**
     * Built over the same filteredArray list object, so rows shown are the entries of
     * filteredArray and position indexes line up with it.
     */
    public ArrayAdapter searchResultsAdapter;
    protected ArrayList<JSONObject> filteredArray = new ArrayList<>();
    /**
     * JSON object of the last chosen row; it is null until a row is picked and is reset to null on
     * every text change.
     */
    protected JSONObject selectionParams;
    protected FormTextFieldContainer searchField;
    private LinearLayout screenItemsContainer;
    private ListView resultsListView;
    /**
     * Last root scroll view height the layout listener reacted to; zero means the next layout
     * change always triggers the reveal.
     */
    private int svListenerMonitoredHeight;
    /**
     * Set while the hide animation runs; showResultsView and hideResultsView return early while it
     * is true.
     */
    private boolean resultsViewAnimating;
    /**
     * One-shot flag read by the edit text action listener so a programmatic focus does not reopen
     * the list.
     */
    private boolean shouldSkipShowingResultView = false;
    protected TextWatcher searchFieldWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            // The list is revealed before reloading so the first keystroke on a closed list also
            // opens it.
            if (!isResultViewShown()) {
                showResultsView(searchField);
            }

            // Typed text no longer matches the chosen row, so its parameters are dropped and will
            // not reach the next request.
            selectionParams = null;
            reloadData(s.toString());
        }
    };

    @Override
    public void setupScreenWithData(Screen screen) {
        super.setupScreenWithData(screen);

        this.searchResultsAdapter = new SearchResultsAdapter(mainAct, R.layout.gardafen_row_search_results, filteredArray);

        // Only the first field whose params contain the search option and whose view is a text
        // field container is used, because of the break.
        for (Field field : screen.fields) {
            if (field.params.contains("TDFieldOptionSearch")) {

                if (field.view instanceof FormTextFieldContainer) {
                    String localizedTxt = ApiInstance.activityHelper.getLocalizedString("Autocomplete");
                    field.title = String.format("%s %s", field.title, localizedTxt);

                    searchField = (FormTextFieldContainer) field.view;
                    break;
                }
            }
        }

        // Without a search field no results list is created, and the rest of the search behaviour
        // is not wired.
        if (searchField == null) {
            return;
        }

        screenItemsContainer = rootScrollView.findViewById(R.id.gardafen_screen_items_container);
        addSearchFunctionality(searchField);
        setResultsListView();
    }

    private void setResultsListView() {
        resultsListView = new AccessibleListView(mainAct);
        int height = 0;

        // Starts at zero height; the layout listener later sets the real height from
        // getResultsViewHeight.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        int marginHoriz = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin);
        // The list is appended at the end of the container; once the fields after the search field
        // are hidden it sits right below it, and this negative margin pulls it up over the field's
        // bottom margin.
        lp.topMargin = -mainAct.pixDimen(R.dimen.gardafen_form_text_field_vertical_margin);
        lp.leftMargin = marginHoriz;
        lp.rightMargin = marginHoriz;
        resultsListView.setLayoutParams(lp);
        // Starts transparent and gone; the hardware layer suits the alpha animation run on it when
        // hiding.
        resultsListView.setAlpha(0);
        resultsListView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        resultsListView.setDividerHeight(0);
        resultsListView.setVisibility(View.GONE);
        resultsListView.setBackgroundColor(Color.WHITE);

        screenItemsContainer.addView(resultsListView);
        resultsListView.setAdapter(searchResultsAdapter);

        resultsListView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only space or enter without modifiers is handled; every other key falls through
                // to default handling.
                if (!event.hasNoModifiers() || (keyCode != KeyEvent.KEYCODE_SPACE && keyCode != KeyEvent.KEYCODE_ENTER)) {
                    return false;
                }

                // Key-down (and repeats) are consumed so only the release selects, once per press.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }

                Misc.hideSoftKeyboard(mainAct);
                // Selects the row that has keyboard selection, matching the touch path in the
                // adapter.
                onRowSelected(resultsListView.getSelectedItemPosition());
                return true;
            }
        });
    }


    private void addSearchFunctionality(final FormTextFieldContainer searchField) {
        searchField.editTextView.addTextChangedListener(searchFieldWatcher);

        // Fires when the field is activated; it opens the list unless stopEditing has just set the
        // skip flag.
        searchField.setEditTextActionListener(() -> {
            if (!shouldSkipShowingResultView) {
                showResultsView(searchField);
            }
            // The skip applies to one call only; revert back to normal functionality.
            shouldSkipShowingResultView = false;
        });

        // Leaving the field is treated like the keyboard closing, which hides the list.
        searchField.setOnDeactivatedListener(this::onKeyboardHidden);
    }


    @Override
    public void onKeyboardHidden() {
        // Detached first so the hide scroll and height changes do not re-run the reveal logic.
        rootScrollView.removeOnLayoutChangeListener(svLayoutChangeListener);
        hideResultsView();
    }


    protected void setSearchFieldTextValue(SpannableStringBuilder text) {
        if (searchField != null && searchField.editTextView != null) {
            // The watcher is removed around the write so setting text programmatically neither
            // reloads data, reopens the list nor clears selectionParams.
            searchField.editTextView.removeTextChangedListener(searchFieldWatcher);
            searchField.setDecoratedText(text);
            searchField.editTextView.addTextChangedListener(searchFieldWatcher);
        }
    }

    protected void setSearchFieldTextValue(String text) {
        if (searchField != null && searchField.editTextView != null) {
            searchField.editTextView.removeTextChangedListener(searchFieldWatcher);
            searchField.setTextValue(text);
            searchField.editTextView.addTextChangedListener(searchFieldWatcher);
        }
    }

    @Override
    public void addParamsToUrlRequest(URLRequest request) {
        super.addParamsToUrlRequest(request);

        // Only a row chosen since the last text change contributes parameters to the request.
        if (selectionParams != null) {
            request.populateParams(selectionParams);
        }
    }

    // to be overridden by subclasses
    public void reloadData(String query) {
        // Stops the pending reveal from reacting to further layout changes during a reload.
        rootScrollView.removeOnLayoutChangeListener(svLayoutChangeListener);
    }

    private int getResultsViewHeight() {
        int[] searchFieldLoc = new int[2];
        searchField.getLocationOnScreen(searchFieldLoc);
        int searchFieldBottomY = searchFieldLoc[1] + searchField.getHeight();

        int[] rootViewLoc = new int[2];
        rootView.getLocationOnScreen(rootViewLoc);
        int rootViewBottomY = rootViewLoc[1] + rootView.getHeight();

        // Both positions are in screen coordinates; e.g. field top 400 with height 80 and root top
        // 0 with height 1200 give 1200 - 480 = 720 pixels.
        int resultsViewHeight = rootViewBottomY - searchFieldBottomY;
        return resultsViewHeight;
    }

    private int calcScrollAmount() {
        int searchFieldIndex = screenItemsContainer.indexOfChild(searchField);
        // Returns zero when the search field is not a direct child of the container.
        if (searchFieldIndex == -1) {
            return 0;
        }

        int scrollAmount = 0;

        for (int i = searchFieldIndex; i >= 0; i--) {
            View iView = screenItemsContainer.getChildAt(i);

            // The list itself is skipped, and each view above the field adds its measured height
            // plus both margins while the field adds only its top margin.
            if (iView != null && iView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams && !(iView instanceof AccessibleListView)) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) iView.getLayoutParams();
                // Example: two views above of height 100 (margins 10/10) and 50 (5/5) plus a field
                // top margin of 8 give 120 + 60 + 8 = 188.
                scrollAmount += (i == searchFieldIndex) ? lp.topMargin :
                        (iView.getMeasuredHeight() + lp.bottomMargin + lp.topMargin);
            }
        }

        return scrollAmount;
    }

    // Called when the keyboard is hidden or a result row has been selected.
    protected void hideResultsView() {
        // Reset even when animating, so the next show reacts to the first layout change.
        svListenerMonitoredHeight = 0;
        if (resultsViewAnimating) {
            return;
        }

        stopEditing();
        rootScrollView.enableScroll();

        // Scroll back and restore the views below the search field.
        int fullAnimationUpY = 0;

        // Sums the laid-out heights of every child above the search field as the starting scroll
        // offset.
        for (int i = 0; i < screenItemsContainer.indexOfChild(searchField); i++) {
            fullAnimationUpY += screenItemsContainer.getChildAt(i).getHeight();
        }

        for (int i = screenItemsContainer.indexOfChild(searchField) + 1; i < screenItemsContainer.getChildCount(); i++) {
            View iView = screenItemsContainer.getChildAt(i);
            if (iView != null && !(iView instanceof AccessibleListView)) {
                iView.setVisibility(View.VISIBLE);
            }
        }

        int top = mainAct.pixDimen(R.dimen.gardafen_form_text_field_activated_top_padding);
        // Example: heights above summing to 300 with top padding 20 give 280, so inc is 2.8 and
        // each animated step scrolls to 2.8 times the value.
        fullAnimationUpY -= top;

        final float inc = ((float) fullAnimationUpY) / 100;
        // Runs from 100 to 0 in 250 ms, moving the scroll back to zero and fading the list out
        // while views after the list fade in.
        ValueAnimator va = ValueAnimator.ofFloat(100, 0);
        va.setDuration(250);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                rootScrollView.scrollTo(0, Math.round(inc * value));
                resultsListView.setAlpha(value / 100);

                // Only children after the list's index are faded; fields between the search field
                // and the list were made visible above without animation.
                for (int i = screenItemsContainer.indexOfChild(resultsListView) + 1; i < screenItemsContainer.getChildCount(); i++) {
                    View iView = screenItemsContainer.getChildAt(i);
                    iView.setAlpha(1 - (value / 100));
                }
            }
        });
        va.start();

        // Set after start, so a second hide before the animation ends returns at the early check.
        resultsViewAnimating = true;
        va.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {
            }

            public void onAnimationCancel(Animator animation) {
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationEnd(Animator animation) {
                resultsViewAnimating = false;

                // The list is removed from layout only once fully faded, which also makes
                // isResultViewShown false.
                resultsListView.setVisibility(View.GONE);
            }
        });
    }


    @Override
    public void onDropDownFieldsInserted(List<Field> addedFields) {
        super.onDropDownFieldsInserted(addedFields);

        for (Field field : addedFields) {
            if (field.params.contains("TDFieldOptionSearch")) {
                if (field.view instanceof FormTextFieldContainer) {
                    final FormTextFieldContainer tempSearchField = (FormTextFieldContainer) field.view;

                    // Each inserted search field is wired later on the main handler; the first one
                    // becomes searchField only if none exists yet, and the shared list is built
                    // once.
                    mainAct.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (searchField == null) {
                                searchField = tempSearchField;
                            }
                            if (resultsListView == null) {
                                screenItemsContainer = rootScrollView.findViewById(R.id.gardafen_screen_items_container);
                                setResultsListView();
                            }
                            // Every inserted search field gets the same watcher and listeners, so
                            // all of them drive the one list.
                            addSearchFunctionality(tempSearchField);
                        }
                    });
                }
            }
        }
    }


    private void showResultsView(FormTextFieldContainer searchField) {
        // Records which field opened the list, since several inserted fields can share it.
        this.searchField = searchField;

        // Reload runs before the animation check and also removes the layout listener, so the
        // listener added in the posted runnable is always a fresh registration.
        reloadData("");

        if (resultsViewAnimating) {
            return;
        }

        // Posted so the list becomes visible and the listener is added after the current event
        // finishes.
        mainAct.getHandler().post(new Runnable() {
            public void run() {
                resultsListView.setVisibility(View.VISIBLE);
                rootScrollView.addOnLayoutChangeListener(svLayoutChangeListener);

                // AccessibilitySupport
                String text = ApiInstance.activityHelper.getLocalizedString("Results shown. Type to filter by text. Swipe right to select option.");
                resultsListView.announceForAccessibility(text);
            }
        });
    }

    private View.OnLayoutChangeListener svLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

            // Reacts only when the scroll view height changes, such as the keyboard appearing, not
            // on every layout pass.
            if (svListenerMonitoredHeight != v.getHeight()) {
                svListenerMonitoredHeight = v.getHeight();

                for (int i = screenItemsContainer.indexOfChild(searchField) + 1; i < screenItemsContainer.getChildCount(); i++) {
                    View iView = screenItemsContainer.getChildAt(i);

                    if (!(iView instanceof AccessibleListView)) {
                        iView.setVisibility(View.GONE);
                    }
                }

                rootScrollView.scrollTo(0, calcScrollAmount());

                // Posted because positions used by getResultsViewHeight are only correct after the
                // scroll and visibility changes are laid out.
                mainAct.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) resultsListView.getLayoutParams();
                        lp.height = getResultsViewHeight();
                        resultsListView.setLayoutParams(lp);
                    }
                });
                // Scrolling stays locked while the list is open and is re-enabled in
                // hideResultsView.
                rootScrollView.disableScroll();
                resultsListView.setAlpha(1);
            }
        }
    };

    private boolean isResultViewShown() {
        return (resultsListView.getVisibility() == View.VISIBLE);
    }


    protected void stopEditing() {
        // In touch mode the field simply stops editing; otherwise focus is moved to the field only
        // if it does not already have it.
        if (resultsListView.isInTouchMode()) {
            searchField.stopEditing();
        } else if (!searchField.hasFocus()) {
            // In case the result list is currently touched by a finger, we don't want the keyboard
            // to be launched by the focus. In case it's triggered by a spacebar or an enter key on a connected
            // keyboard, we want the focus to move to the search field.

            // The flag makes the edit text action listener, fired by the focus, skip showing
            // the result list again.
            shouldSkipShowingResultView = true;
            searchField.forceFocus();
        }
    }

    /**
     * View-holder adapter whose row text comes from getTextForIndex rather than from the JSON
     * objects themselves.
     */
    private class SearchResultsAdapter extends ArrayAdapter<JSONObject> {
        int layoutResourceId;
        Context context;
        ArrayList<JSONObject> data = null;

        public SearchResultsAdapter(Context context, int layoutResourceId, ArrayList<JSONObject> data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            Holder holder;

            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                // Rows and titles are not focusable so the list view itself keeps key focus and
                // selection for the key listener.
                row.setFocusable(false);

                holder = new Holder();
                holder.title = (TextView) row.findViewById(R.id.row_title);
                holder.title.setFocusable(false);

                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            String text = getTextForIndex(position);
            holder.title.setText(text);

            // The localized label is used as a regular expression that must match the whole text;
            // a match gets the brand colour.
            if (text != null && text.matches(ApiInstance.activityHelper.getLocalizedString("Current Location"))) {
                holder.title.setTextColor(mainAct.getResources().getColor(R.color.brandPurpleColor));
            } else {
                holder.title.setTextColor(mainAct.getResources().getColor(R.color.spinner_rows_text_color));
            }

            // A new listener is set on each bind so a recycled row always selects its current
            // position.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Misc.hideSoftKeyboard(mainAct);
                    onRowSelected(position);
                }
            });

            return row;
        }

        class Holder {
            TextView title;
        }

    }

    public void onRowSelected(int position) {
        // Text is written before stopEditing and hideResultsView so the field already shows the
        // choice when it loses the list.
        setSearchFieldTextValue(getTextForIndex(position));
        stopEditing();
        // Read from filteredArray at the same position the adapter showed, so the list must not
        // change between display and selection.
        selectionParams = filteredArray.get(position);
        hideResultsView();
    }

    public String getTextForIndex(int position) {
        // Returns an empty string for every position in this class, so rows show no text unless it
        // is overridden.
        return "";
    }

}
