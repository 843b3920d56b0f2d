/*
 * Builds a header row for the extra options of a message detail. It inflates its layout, tags the
 * row with its data and runs the handle* steps in order, including a Glide thumbnail step and
 * handleLinks. When TalkBack is on outside automated testing, every accessibility event is
 * replaced by announcing the row title, followed by an activation hint when the row has a cell
 * action. The pressed highlight is derived from the background color by shifting its HSL
 * lightness.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.graphics.ColorUtils;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.rows.TableRowData;

public final class MessageHeaderExtraOptionsCellView  extends TableRow {

    private MainActivity mainActivity;
    private ListViewController listViewController;
    private LinearLayout showMoreViewsContainer;
    private int counter;
    public boolean isNextCellAlsoExtraOption;

    public MessageHeaderExtraOptionsCellView(MainActivity context, TableRowData thisRowData, ListViewController thisListViewController, LinearLayout someShowMoreViewsContainer, int counter, boolean isNextCellAlsoExtra) {
        super(context);

        this.rowData = thisRowData;
        this.mainActivity = context;
        this.listViewController = thisListViewController;
        this.showMoreViewsContainer = someShowMoreViewsContainer;
        this.counter = counter;
        this.isNextCellAlsoExtraOption = isNextCellAlsoExtra;

        initView();
        this.setTag(R.id.table_row_key, this.rowData);

        performSetup();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) this.mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.gardafen_row_list_view_message_detail_header_extra_option, null);
        this.rowView = row;
        row.setDuplicateParentStateEnabled(true);
        this.addView(row);
    }

    @Override
    protected void performSetup() {
        this.setRowClickListener(this.listViewController, this.rowData, this);
        handleCarrot(this.rowData);
        handleThumbnailGlide(this.listViewController,this.rowData);
        handleRightLabel(this.rowData);
        handleLinks(this.listViewController, this.rowData);
        handleNameLabel(this.rowData);
        handleSublabel(this.rowData);
        handleLowerSublabel(this.rowData, this.listViewController);
        handleBackgroundColor(this.listViewController, this.rowData, this.counter);
        handleThumbnails(this.listViewController, this.rowData);
        handleEllipsize(this.rowData);
        handleViewFinalizingTasks(this.listViewController, this.rowData, this.counter, this.showMoreViewsContainer);
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        // Unlike a check on the focus event alone, this replaces events of any type whenever
        // TalkBack is on and tests are not automated.
        if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
            // A non-null cellAction marks the row as actionable, so the double-tap hint is added
            // after the title.
            if (this.rowData.cellAction != null ) {
                announceForAccessibility(this.rowData.nameLabel + ". Double tap to activate.");
            } else {
                announceForAccessibility(this.rowData.nameLabel);
            }
        } else {
            super.sendAccessibilityEvent(eventType);
        }
    }

    @Override
    protected int getHighlightColor(int backgroundColor) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(backgroundColor, hsl);

        if (hsl[2] > 0.5f  /* check for whiteish color */) {
            hsl[2] = hsl[2] * 0.80f;
        } else if (hsl[2] > 0.25f /* the background is not very dark, lighten the pressed background */){
            hsl[2] = hsl[2] + 0.35f;
        } else {
            hsl[2] = hsl[2] + 0.65f;
        }

        return ColorUtils.HSLToColor(hsl);
    }

}
