/*
 * Builds a fixed-height filter header row that shows the filter_super_header text from
 * rowData.rawData, then places the row and an optional divider in the list. It replaces the shared
 * finalizing and divider steps: with a container both are appended to it, otherwise both are
 * inserted into the controller's screenItemsContainer ahead of its last three children.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.controllers.MessageCenterDetailViewController;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.FilterTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.TDTextView;

@SuppressWarnings({"ConstantConditions", "deprecation"})
public final class FilterHeaderCellView extends TableRow {
    private TDTextView superHeader;
    private MainActivity mainActivity;
    private int counter;
    private LinearLayout showMoreViewsContainer;
    private ListViewController listViewController;


    public FilterHeaderCellView(MainActivity activity, FilterTableRowData cellData, ListViewController controller,
                                LinearLayout container, int index) {
        super(activity);

        rowData = cellData;
        mainActivity = activity;
        listViewController = controller;
        showMoreViewsContainer = container;
        counter = index;
        initView();
        performSetup();
    }

    private void initView() {
        LayoutInflater layoutInflater =
                (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = layoutInflater.inflate(R.layout.gardafen_row_list_filter_header, null);
        // Height is 55 scaled by ApiInstance.density and rounded, for example 110 at density 2.0;
        // the params go on this row, not on rowView.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(55 * ApiInstance.density));
        setLayoutParams(params);
        addView(rowView);
    }
    protected void handleViewFinalizingTasks(ListViewController listViewController, TableRowData rowData, int counter,
                                             LinearLayout container) {

        if (container != null) {
            container.addView(this);
        } else {
            LinearLayout screenItemsContainer = listViewController.screenItemsContainer;
            // Inserting at getChildCount() - 3 keeps the container's last three children below the
            // row; with 10 children the row lands at index 7.
            screenItemsContainer.addView(this, screenItemsContainer.getChildCount() - 3);
        }
        // Runs right after the row is added, so the divider follows it.
        handleBottomDivider(listViewController, rowData, container);
    }
    protected void handleBottomDivider(ListViewController listViewController, TableRowData rowData, LinearLayout
            container) {

        // hideBottomDivider suppresses the separator, and null row data skips it as well.
        if (rowData != null && !rowData.hideBottomDivider) {

            // The second argument is true only when the controller is a
            // MessageCenterDetailViewController.
            View separatorView = listViewController.getSeparatorView(false,
                    listViewController instanceof MessageCenterDetailViewController);
            if (container != null) {
                container.addView(separatorView);
            } else {
                LinearLayout screenItemsContainer = listViewController.screenItemsContainer;
                // After the row was inserted the count has grown by one, so the same offset puts
                // the divider directly after the row: from 10 children, the row went to 7 and the
                // divider goes to 8.
                screenItemsContainer.addView(separatorView, screenItemsContainer.getChildCount() - 3);
            }
        }
    }

    protected void performSetup() {
        // optString returns an empty string for a missing key, so the header text is empty rather
        // than failing.
        superHeader = findViewById(R.id.filter_header_label_textview);
        if (superHeader != null) {
            superHeader.setText(rowData.rawData.optString("filter_super_header"));
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            //align to the bottom of the parent
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        // The row is placed in the list only after its header text is set.
        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);
    }

    // The light font is reapplied to the header on a configuration change; nothing happens if the
    // label was not found.
    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
        if (superHeader != null) {
            TDFont.setFont(superHeader, TDFonts.lightFont());
        }
    }
}
