/*
 * Builds a generic list row from the common row layout and runs the shared row handlers in a fixed
 * order, from selectability and click handling through branding, the 24-hour tag, labels,
 * thumbnails and background to placing the row in the list. It also overrides
 * sendAccessibilityEvent: when TalkBack focuses a row that has no content description, it builds
 * one from the row's accessibility label or, for pharmacy rows, from the store name and address in
 * rawData, and stores it on the view.
 */
package com.gardafen.members.sdk.views.rows;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.rows.TableRowData;

import org.json.JSONException;

@SuppressLint("ViewConstructor")
@SuppressWarnings({"deprecation", "FieldCanBeLocal", "NonConstantFieldWithUpperCaseName"})
public final class CommonCellView extends TableRow {
    // Row data this view was built from; it is also tagged onto the view under R.id.table_row_key
    // by the constructor.
    private TableRowData rowData;
    private MainActivity mainActivity;
    private int counter;
    private LinearLayout showMoreViewsContainer;
    private ListViewController listViewController;

    public CommonCellView(MainActivity activity, TableRowData cellData, ListViewController controller,
                          LinearLayout container, int index) {

        super(activity);
        rowData = cellData;
        mainActivity = activity;
        listViewController = controller;
        showMoreViewsContainer = container;
        counter = index;

        initView();

        setTag(R.id.table_row_key, rowData);

        performSetup();
    }

    private void initView() {
        LayoutInflater layoutInflater =
                (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = layoutInflater.inflate(R.layout.gardafen_row_list_view_common, null);
        rowView.setDuplicateParentStateEnabled(true);
        addView(rowView);
    }

    // handleViewFinalizingTasks is called last, after every label, thumbnail and background step
    // has filled the row.
    protected void performSetup() {
        setSelectableStatus(rowData);
        setRowClickListener(listViewController, rowData, this);
        handleCarrot(rowData);
        handleBranding(rowData);
        tagLabel = handle24hr(this, rowData.is24hr, rowData.brandColor, rowData.isMailOrder);
        handleThumbnailGlide(listViewController, rowData);
        handleRightLabel(rowData);
        handleLinks(listViewController, rowData);
        handleNameLabel(rowData);
        handleSublabel(rowData);
        handleBackgroundColor(listViewController, rowData, counter);
        handleThumbnails(listViewController, rowData);
        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);
    }

    // Whatever is built is stored with setContentDescription before the event is passed on, so on
    // the next focus getContentDescription is no longer null and the text is reused rather than
    // rebuilt.
    @Override
    public void sendAccessibilityEvent(int eventType) {

        CharSequence built = getContentDescription();

        // only build a fuller announcement when the row gains accessibility focus
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED &&
                ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting && built == null) {
            // A non-empty accessibility label wins; the pharmacy address is only used for rows
            // whose rawData has pharmacy_id.
            if (rowData != null) {
                if (rowData.getAccessibilityLabel() != null &&
                        !rowData.getAccessibilityLabel().isEmpty()) {
                    built = rowData.accessibilityLabel;
                } else if (rowData.rawData != null && rowData.rawData.has("pharmacy_id")) {

                    StringBuilder str = new StringBuilder();

                    try {

                        // getString throws JSONException when StoreName is missing, which skips
                        // the rest and leaves built null.
                        String storeName = rowData.rawData.getString("StoreName");
                        String addressLine1 = rowData.rawData.optString("Address|AddressLine1", "");
                        String addressLine2 = rowData.rawData.optString("Address|AddressLine2", "");
                        String city = rowData.rawData.optString("Address|City");
                        String state = rowData.rawData.optString("Address|State");
                        String zipCode = rowData.rawData.optString("Address|ZipCode");

                        // For example StoreName "Main St", AddressLine1 "12 Oak", AddressLine2 "",
                        // City "Springfield", State "IL" and ZipCode "62701" give "Main St\n12 Oak
                        // Springfield, IL 62701".
                        str.append(storeName)
                                .append("\n");

                        // optString returns an empty string for missing keys
                        if (!addressLine1.isEmpty()) {
                            // AddressLine2 is appended only when AddressLine1 has text.
                            str.append(addressLine1)
                                    .append(" ")
                                    .append(addressLine2)
                                    .append(" ");
                        }

                        if (!city.isEmpty()) {
                            str.append(city)
                                    .append(", ");
                        }

                        if (!state.isEmpty()) {
                            str.append(state)
                                    .append(" ");
                        }

                        if (!zipCode.isEmpty()) {
                            str.append(zipCode);
                        }

                        // The localized 24-hour text follows the zip code directly, with no
                        // separator added.
                        if (rowData.is24hr) {
                            str.append(ApiInstance.activityHelper.getLocalizedString("24 hour location."));
                        }

                        built = str.toString();
                    } catch (JSONException f) {
                        // do nothing
                    }
                }
            }
        }

        // When nothing was built this writes back the description the method started with.
        setContentDescription(built);
        super.sendAccessibilityEvent(eventType);
    }
}
