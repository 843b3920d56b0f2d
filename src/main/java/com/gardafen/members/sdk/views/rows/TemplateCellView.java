/*
 * Inflates a message-center inbox row layout and fills it from one row of data through a fixed
 * series of inherited handlers. The constructor stores its arguments, inflates the view, adds an
 * unread marker for unviewed data, tags the row with its data and then runs performSetup.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.rows.TableRowData;

public final class TemplateCellView extends TableRow {
    private MainActivity mainActivity;
    private ListViewController listViewController;
    private LinearLayout showMoreViewsContainer;
    private int counter;

    public TemplateCellView(MainActivity mainActivity,
                            TableRowData data,
                            ListViewController listViewController,
                            LinearLayout showMoreViewsContainer,
                            int counter) {
        super(mainActivity);

        // rowData is an inherited field, so it has to be set before the handlers in performSetup
        // read it.
        this.rowData = data;
        this.mainActivity = mainActivity;
        this.listViewController = listViewController;
        this.showMoreViewsContainer = showMoreViewsContainer;
        this.counter = counter;
        initView();

        // data must not be null, because it is read here directly.
        if (!data.viewed) {
            addUnreadMarker(listViewController);
        }

        setTag(R.id.table_row_key, rowData);
        performSetup();
    }

    private void initView() {
        // Inflating with a null root means the layout_ attributes on the layout's root are not
        // applied, and the view is added with this row's default parameters.
        rowView = ((LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.gardafen_row_list_view_message_center_inbox, null);
        this.addView(rowView);
    }

    @Override
    protected void performSetup() {
        setRowClickListener(listViewController, rowData, this);
        handleCarrot(rowData);
        handleBranding(rowData);
        handleThumbnailGlide(listViewController, rowData);
        handleRightLabel(rowData);
        handleLinks(listViewController, rowData);
        handleNameLabel(rowData);
        handleSenderNameLabel(rowData);
        handleSublabel(rowData);
        handleMessageThreadBadge(rowData);
        handleLowerSublabel(rowData, listViewController);
        handleBackgroundColor(listViewController, rowData, counter);
        handleThumbnails(listViewController, rowData);
        handleEllipsize(rowData);
        handleViewFinalizingTasks(listViewController, rowData, counter,
                showMoreViewsContainer);
    }
}
