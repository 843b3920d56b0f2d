package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import androidx.annotation.Nullable;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.activeandroid.util.ReflectionUtils;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom UI Element which combines an AutoCompleteTextView with several listeners for
 * form handling. This class more or less wraps the native AutoCompleteTextView class, and
 * implements some common methods to make using this class easier.
 * <br>
 * This component does not handle its own parsing, it expects full field objects, with properly
 * parsed Screen-data objects.
 * <br>
 * This component implements the FieldValueHandler interface
 */
public final class FormAutoCompleteEditTextView extends AutoCompleteTextView implements FieldValueHandler {
    // declare context, screen view controller and field variables
    ActivityBase activity;
    BaseViewController vc;
    Field field;
    FormTextFieldContainer parentView;

    Filter filter;

    private boolean isPopupOpenAnnounced;

    // declare key/value use map
    HashMap<String, String> optionValuesMap;

    /**
     * Constructor
     *
     * @param activity  parent context
     * @param vc        parent view controller for this text field
     * @param field     field data including parameters
     * @param container context of container
     */
    public FormAutoCompleteEditTextView(final ActivityBase activity, final BaseViewController vc, final Field field, FormTextFieldContainer container) {

        // set child view variables
        super(activity);
        this.activity = activity;
        this.vc = vc;
        this.field = field;
        // parentView must be set before processAutocompleteData runs below, because that method
        // writes the list into the container.
        this.parentView = container;

        // register this view on the field
        field.view = this;

        // case the text is pickable but the user should not type
        if (field.params.contains("TDFieldOptionLocked")) {
            // A locked field offers no editor action key.
            this.setImeOptions(EditorInfo.IME_ACTION_NONE);
        } else {
            this.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        // set cursor color using current screen data
        Screen screen = field.screen;
        if (screen != null) {
            ColorUtils.setCursorColor(this, screen.barColor);
        } else {
            ColorUtils.setCursorColor(this, null);
        }
        // disable autofill if api level is at least 26 (oreo)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Autofill is kept out of this field; the API for it exists only from Android 8.0.
            this.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO);
        }

        // set text color (and style if possible)
        this.setTextColor(Color.BLACK);
        TDFont.setFont(this, TDFonts.fieldBodyFont());

        // get action object
        Action ao = field.action;
        // if there is an action
        if (ao != null && ao.type.equals("threshold") && !ao.value.isEmpty()) {
            // set number of characters to count as an appropriate match
            try {
                // A non-numeric value falls back to 3, and the base class treats values below 1 as
                // 1.
                this.setThreshold(Integer.parseInt(ao.value));
            } catch (NumberFormatException e) {
                this.setThreshold(3);
            }

        } else {
            // set threshold to 3 by default
            this.setThreshold(3);
        }

        // Suggestions come from the first row of screen_data. When that row has no entry for this
        // field, no adapter is set and filter stays null, so filterField does nothing. A JSON
        // error is only logged.
        try {
            // parse screen data to create list for field and work with it
            JSONObject screenRow = (JSONObject) ((JSONArray) vc.screenData.data.get("screen_data")).get(0);
            if (screenRow.has(field.name)) {
                // have list contain automcomplete data
                ArrayList<String> autoCList = processAutocompleteData(field.params.contains("TDFieldOptionSortAlphabetically"));

                // Set the data for the field in the container, as well.
                // This will be used by the container to reset the autocomplete
                // if there's a conflict between selection and the search string
                container.setAutocompleteFieldData(autoCList);

                // Create a new SortedArrayAdapter that will filter the set on the textfield's data
                SortedArrayAdapter mAdapter = new SortedArrayAdapter(
                        activity, R.layout.gardafen_spinner_dropdown_item,
                        autoCList);

                setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                filter = mAdapter.getFilter();
                // run the initial filter with the current text
                filter.filter(this.getText(), this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // announce the field again after a selection change when TalkBack is on
        setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                reselectField();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                reselectField();
            }

            void reselectField() {
                if (ApiInstance.isTalkbackEnabled()) {
                    // The event is sent through field.view, which the constructor set to this
                    // view. It therefore reaches sendAccessibilityEvent below and is spoken as the
                    // editing announcement.
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            field.view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }, 500);

                }
            }
        });

        // reach the private popup window of the dropdown through reflection
        popupWindow = (PopupWindow) ReflectionUtils.getPrivateField(ListPopupWindow.class,
                (ListPopupWindow) ReflectionUtils.getPrivateField(AutoCompleteTextView.class,
                        this, "mPopup"), "mPopup");

        // The popup comes from two private fields read by reflection and can be null, so every use
        // of it is guarded.
        if (popupWindow != null) {
            // Each dismissal resets the popup to non-focusable, so the next opening starts in the
            // state that sendAccessibilityEventUnchecked checks before closing.
            popupWindow.setOnDismissListener(() -> {
                popupWindow.setFocusable(false);
            });
        }
    }

    /**
     * This is assigned once in the constructor and is null whenever reflection did not find the
     * popup.
     */
    private @Nullable
    final PopupWindow popupWindow;

    /**
     * This builds a 1x1 transparent placeholder that stays GONE until showDropDown. TalkBack
     * reaches it right after this field, and it forwards its actions into the dropdown.
     */
    private View createAccessibilityView() {
        View view = new View(getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        view.setFocusable(true);
        view.setVisibility(View.GONE);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        return view;
    }

    @Nullable
    private View firstPopupView;
    @Nullable
    private View mockAccessibilityView;

    /**
     * Conditionally create mockAccessibilityView which will handle the accessibility traversal
     * of the autoCompleteField and its child view components
     */
    private void configureAccessibility() {
        // The placeholder is added only when the parent is a ViewGroup. Each attach adds a fresh
        // placeholder and each detach removes it, so the two must stay paired.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).addView(mockAccessibilityView = createAccessibilityView());
            ViewCompat.setAccessibilityDelegate(
                    mockAccessibilityView, new AccessibilityDelegateCompat() {
                        @Override
                        public boolean performAccessibilityAction(View host, int action, Bundle args) {
                            // Making the popup focusable and applying it with update() lets the
                            // forwarded action land on a row inside it.
                            if (popupWindow != null) {
                                popupWindow.setFocusable(true);
                                popupWindow.update();
                            }
                            if (firstPopupView != null) {
                                return firstPopupView.performAccessibilityAction(action, args);
                            } else {
                                return super.performAccessibilityAction(host, action, args);
                            }
                        }

                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);
                            info.setTraversalAfter(FormAutoCompleteEditTextView.this);
                        }
                    });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        configureAccessibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(mockAccessibilityView);
            mockAccessibilityView = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * keep the window focus while the popup is showing
     *
     * @param focusChanged
     */
    @Override
    public void onWindowFocusChanged(boolean focusChanged) {
        // Window focus is reported as kept while the dropdown is showing. This stops the base
        // class from closing the dropdown when the popup, once made focusable, takes window focus
        // away from this view.
        boolean hasFocus = focusChanged || isPopupShowing();
        super.onWindowFocusChanged(hasFocus);
    }

    private class SortedArrayAdapter extends ArrayAdapter<String> {
        Context context;
        int layoutResourceId;
        List<String> originalList;

        List<String> list;

        /**
         * Filtering always searches originalList, which is the caller's list; only the filtered
         * copy in list is shown.
         */
        public SortedArrayAdapter(Context context, int layoutResourceId, List<String> list) {
            super(context, layoutResourceId, list);
            this.list = new ArrayList<>(list);
            this.originalList = list;
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public Filter getFilter() {
            Filter mFilter = new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    FormAutoCompleteEditTextView.SortedArrayAdapter.this.list = (ArrayList<String>) filterResults.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    // The charSequence argument is ignored and the live text is read instead.
                    // Matching is a lower-cased substring test. Options that are equal after
                    // lower-casing and trimming are kept once, and the first one wins: with
                    // "Texas" then "texas ", typing "exa" lists only "Texas".
                    String searchableString
                            = getText().toString().toLowerCase();
                    FilterResults results = new FilterResults();
                    List<String> filteredList = new ArrayList<>();
                    List<String> filteredNoDupesList = new ArrayList<>();
                    // Below the threshold the results carry count 0 and null values.
                    // publishResults stores them and getCount turns them into an empty list.
                    if (searchableString.length() >= getThreshold()) {
                        for (String stringToMatch : FormAutoCompleteEditTextView.SortedArrayAdapter.this.originalList) {
                            // Ensure our checks are lower-case to accommodate for capitals mid-word
                            if (stringToMatch.toLowerCase().contains(searchableString)
                                    && !filteredNoDupesList.contains(stringToMatch.toLowerCase().trim())) {
                                // We found a match, so include it in the list
                                filteredList.add(stringToMatch);

                                // Add to duplicate checker and skip adding if it's already one-for-one there
                                filteredNoDupesList.add(stringToMatch.toLowerCase().trim());
                            }
                        }
                        results.count = filteredList.size();
                        results.values = filteredList;
                    }
                    return results;
                }
            };
            return mFilter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = super.getView(position, convertView, parent);
            // Row 0 is remembered as the target for Tab, for the next-focus ids and for forwarded
            // accessibility actions. It keeps the last view rendered at position 0 even after the
            // dropdown closes.
            if (position == 0) {
                firstPopupView = result;
            }
            return result;
        }

        @Override
        public int getCount() {

            if (list == null) {
                return 0;
            }

            return list.size();
        }

        @Override
        public String getItem(int position) {
            return list.get(position);
        }
    }

    /**
     * Filters the autocomplete values against the current text and remembers the original
     * next focus id
     */
    public void filterField() {
        if (filter != null) {
            filter.filter(this.getText(), FormAutoCompleteEditTextView.this);
        }
        // NO_ID means "not captured yet". The next-focus id is stored on the first call only, so
        // later calls made after showDropDown redirected focus cannot overwrite the id that
        // dismissDropDown restores.
        if (oldFocusId == View.NO_ID) {
            oldFocusId = getNextFocusForwardId();
        }
    }

    // custom implementation to allow losing focus with back button
    @SuppressWarnings("JavadocReference")
    @Override
    // tab moves focus into the open dropdown, the view controller may consume the key,
    // and the back button deactivates the field
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // While the dropdown is open, Tab moves focus to the first row on key-up. Both down and up
        // events go straight to the default dispatch, so the view controller never sees them.
        if (event.getKeyCode() == KeyEvent.KEYCODE_TAB && (firstPopupView != null) && isPopupShowing()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                firstPopupView.requestFocus();
            }
            return super.dispatchKeyEvent(event);
        }
        if (vc != null && vc.onFieldKeyEvent(parentView, event)) {
            return true;
        }

        // This runs only for the ACTION_UP of a Back press, so the deactivation listener fires
        // once per press. It is skipped when the view controller consumed the key above.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // this field has been deactivated
            this.setActivated(false);
            // call deactivation listener if present
            if (deactivationListener != null) deactivationListener.onDeactivate();
            // Keyboard is closed
            activity.keyboardOpen = false;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void sendAccessibilityEventUnchecked(final AccessibilityEvent event) {
        // close the dropdown when accessibility focus leaves and the popup is not focusable
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
            // The dropdown closes here only while the popup is not focusable. Once an
            // accessibility action has made it focusable, focus moving into the rows must not
            // dismiss it.
            if (popupWindow != null && !popupWindow.isFocusable()) {
                dismissDropDown();
            }
        }
        super.sendAccessibilityEventUnchecked(event);
    }

    /**
     * Required empty configuration change method
     */
    @Override
    public void onConfigurationChanged() {
    }

    /**
     * Returns field object
     */
    @Override
    public Field getField() {
        return this.field;
    }

    /**
     * Required empty action method for defaultFields set value
     */
    public void setFieldValue(Object value) {
    }

    /**
     * Returns value of field
     *
     * @return Object containing field's data
     */
    @Override
    public Object getFieldValue() {
        // The value is mapped only on an exact, case-sensitive match with an option text. With
        // "New York" mapped to "NY", typing "New York" returns "NY", while "new york" returns the
        // Editable itself.
        if (optionValuesMap != null && optionValuesMap.size() > 0 && optionValuesMap.containsKey(this.getText().toString())) {
            return this.optionValuesMap.get(this.getText().toString());
        } else {
            return this.getText();
        }
    }

    /**
     * Return bottom margin of field
     *
     * @return top margin of field
     */
    @Override
    public int getBottomMargin() {
        return field.topMargin;
    }

    /**
     * Original nextFocus id, kept to restore it after the dropdown closes
     */
    int oldFocusId = View.NO_ID;

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // case this field's param "TDFieldOptionLocked" was chosen,
        // block any action on this field.
        if (field.params.contains("TDFieldOptionLocked")) {
            // A locked field swallows touches, so it can neither be focused by touch nor notify
            // the activation listener.
            return false;
        }

        // Activation is reported only when the field already had focus when touched.
        if (this.activationListener != null && this.isFocused()) {
            this.activationListener.onActivate();
        }
        return super.onTouchEvent(motionEvent);
    }


    @SuppressWarnings("JavadocReference")
    //custom implementation of activation
    public void setOnActivatedListener(ActivationListener listener) {
        this.activationListener = listener;
    }


    @Override
    public void conditionalFieldAction() {

    }

    @SuppressWarnings("JavadocReference")
    //custom implementation of deactivation
    public void setOnDeactivatedListener(DeactivationListener listener) {
        this.deactivationListener = listener;
    }

    //instance variable referencing activation callback
    public ActivationListener activationListener;


    //instance variable referencing deactivation call back
    public DeactivationListener deactivationListener;


    @SuppressWarnings("JavadocReference")
    @Override
    // handle virtual keyboard next tapping, calling the view controller's onFieldNextAction for
    // field action
    public void onEditorAction(int actionCode) {
        // The default handling still runs after the view controller handles NEXT.
        if (actionCode == EditorInfo.IME_ACTION_NEXT) {
            vc.onFieldNextAction(parentView);
        }

        super.onEditorAction(actionCode);
    }


    // callback interface for when the view is activated
    public interface ActivationListener {
        void onActivate();
    }


    // callback interface for when the view is deactivated
    public interface DeactivationListener {
        void onDeactivate();
    }

    /**
     * optionValuesMap is rebuilt on every call. Options with the same text are kept once and the
     * first value wins. Sorting ignores case and is stable, so texts that differ only in case keep
     * their input order. On a JSON error, the part read so far is still used and pushed to the
     * container.
     */
    public ArrayList<String> processAutocompleteData(boolean ordered) {
        // have list contain automcomplete data
        ArrayList<String> autoCList = new ArrayList<>();

        try {
            // parse screen data to create list for field and work with it
            JSONObject screenRow = (JSONObject) ((JSONArray) vc.screenData.data.get("screen_data")).get(0);
            JSONArray rawList = screenRow.getJSONArray(field.name);

            //create dictionary to save option text to value mapping
            optionValuesMap = new HashMap<>();

            // first add items to autoCList
            for (int i = 0; i < rawList.length(); i++) {
                JSONObject autocompleteField = rawList.getJSONObject(i);
                String fieldText = autocompleteField.getString("text");
                // avoid duplicate options
                if (!autoCList.contains(fieldText)) {
                    autoCList.add(fieldText);
                    // update internal dictionary
                    optionValuesMap.put(fieldText, autocompleteField.getString("value"));
                }
            }

            // custom new comparator to avoid case sensitivity, define overriden compare fun
            if (ordered) {
                Comparator<String> stringComparator = new Comparator<String>() {
                    @Override
                    public int compare(String s1, String s2) {
                        return s1.compareToIgnoreCase(s2);
                    }
                };

                // sort list alphabetically and avoid case sensitivity
                Collections.sort(autoCList, stringComparator);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        parentView.setAutocompleteFieldData(autoCList);

        return autoCList;
    }

    //check if option is included on allowed values
    public boolean isValidOption() {
        // With no known options, any text counts as valid. Otherwise the text must equal an option
        // text exactly, case included.
        if (this.optionValuesMap == null || optionValuesMap.keySet().size() < 1) {
            return true;
        }
        return optionValuesMap.containsKey(getText().toString());
    }

    public void setErrorStatus() {
        this.parentView.setErrorStatus();
    }

    //override to announce the closed dropdown and restore the original next focus
    @Override
    public void dismissDropDown() {
        // "Dropdown Closed" is announced on every dismissal. Resetting isPopupOpenAnnounced below
        // lets the next opening be announced again.
        if (popupWindow != null) {
            View popupContentView = popupWindow.getContentView();
            if (popupContentView != null) {
                popupContentView.announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Dropdown Closed"));
            }
        }
        if (mockAccessibilityView != null) {
            mockAccessibilityView.setVisibility(View.GONE);
        }

        super.dismissDropDown();
        isPopupOpenAnnounced = false;
        setNextFocus(oldFocusId);
    }

    @Override
    public void showDropDown() {
        super.showDropDown();

        if (popupWindow != null) {
            View popupContentView = popupWindow.getContentView();
            // showDropDown can run repeatedly while the dropdown is open; this flag limits
            // "Dropdown Open" to one announcement per opening.
            if (popupContentView != null && !isPopupOpenAnnounced) {
                isPopupOpenAnnounced = true;
                popupContentView.announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Dropdown Open"));
            }
        }
        if (firstPopupView != null) {
            setNextFocus(firstPopupView.getId());
        }
        if (mockAccessibilityView != null) {
            mockAccessibilityView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Down, right and forward all point to the same id. Keyboard cluster navigation exists only
     * from API 26.
     */
    private void setNextFocus(int id) {
        setNextFocusDownId(id);
        setNextFocusRightId(id);
        setNextFocusForwardId(id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setNextClusterForwardId(id);
        }
    }

    /**
     * When TalkBack is on, the default event is replaced by a spoken announcement. super is called
     * only for the focus-cleared event, so it reaches sendAccessibilityEventUnchecked; no other
     * accessibility events are dispatched by this method, whether TalkBack is on or off.
     */
    @Override
    public void sendAccessibilityEvent(int eventType) {
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
            super.sendAccessibilityEvent(eventType);
            return;
        }
        // Replace the default events with custom announcements
        if (ApiInstance.isTalkbackEnabled()) {
            String valueString = ApiInstance.activityHelper.getLocalizedString("Current value:")
                    + " " + ApiInstance.activityHelper.getLocalizedString("Blank.") + " ";
            if (getText() != null && getText().toString() != null && !getText().toString().isEmpty())
                valueString = ApiInstance.activityHelper.getLocalizedString("Current value:")
                        + " " + getText().toString() + ". ";

            // Focus announcements are suppressed during automated testing, and the title is
            // included only when the field has one.
            if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED
                    && ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
                if (field != null && field.title != null) {
                    announceForAccessibility(field.title + ". "
                            + ApiInstance.activityHelper.getLocalizedString("Autocomplete.")
                            + " " + valueString
                            + ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
                } else {
                    announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Autocomplete.")
                            + " " + valueString
                            + ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
                }
            } else if (eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
                announceForAccessibility(
                        ApiInstance.activityHelper.getLocalizedString("Autocomplete.")
                                + " " + valueString
                                + ApiInstance.activityHelper.getLocalizedString("Editing. Type to filter by text.")
                );
            }
        }
    }
}
