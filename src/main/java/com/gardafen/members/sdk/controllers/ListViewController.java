/*
 * Turns the screen data's list into table rows and cell views. setupScreenWithData reads the list
 * with getListData into recentDataArray, setDataRows turns it into tableRows, and reloadTable lays
 * out the header, the footer, a separator and the first numberOfRows cells. reloadWithData merges
 * a reply into the screen data and runs the same steps again. tableViews records what each reload
 * added, so clearTable can remove exactly those views next time. A row tap fills selectedData from
 * the row and runs the row's or the screen's action, showing the row's spinner until the request
 * completes or fails.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.FileTableRowData;
import com.gardafen.members.sdk.data.rows.FilterTableRowData;
import com.gardafen.members.sdk.data.rows.MessageInboxTableRowData;
import com.gardafen.members.sdk.data.rows.ProviderTableRowData;
import com.gardafen.members.sdk.data.rows.SectionTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.ListViewAction;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.HeaderLabel;
import com.gardafen.members.sdk.views.rows.BHProviderCellView;
import com.gardafen.members.sdk.views.rows.CareTeamProfileCellView;
import com.gardafen.members.sdk.views.rows.CommonCellView;
import com.gardafen.members.sdk.views.rows.FileCellView;
import com.gardafen.members.sdk.views.rows.FilterHeaderCellView;
import com.gardafen.members.sdk.views.rows.FilterRowView;
import com.gardafen.members.sdk.views.rows.MessageCenterInboxCellView;
import com.gardafen.members.sdk.views.rows.MessageDetailGenericCellView;
import com.gardafen.members.sdk.views.rows.MessageHeaderExtraOptionsCellView;
import com.gardafen.members.sdk.views.rows.MessageInboxCellView;
import com.gardafen.members.sdk.views.rows.SectionRowView;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A screen that lists rows: getListData() gives the data, setDataRows() turns it into tableRows,
 * and reloadTable() shows one cell per row below the screen's fields, a page of maxRows at a
 * time, followed by the table footer (footer text, add button, "show more").
 */
public class ListViewController extends BaseViewController implements ListViewAction {

    /** Rows added by each "show more". */
    private static final int ROWS_PAGE = 20;

    /**
     * Source of setDataRows; it starts empty but becomes null when getListData finds no "rows"
     * array.
     */
    public JSONArray recentDataArray = new JSONArray();
    /**
     * Only isRecentData reads it, comparing it by reference, not by content.
     */
    public JSONArray dataArray;
    public ArrayList<TableRowData> tableRows = new ArrayList<>();
    public ArrayList<FilterTableRowData> filterRows = new ArrayList<>();
    /**
     * Cells shown by the last reload: with 45 rows and maxRows 20 it is 20; after two "show more"
     * taps maxRows is 60 and it is 45.
     */
    public int numberOfRows;
    public int maxRows = ROWS_PAGE;
    /**
     * Set by onListRowClicked so a successful request can stop this row's spinner.
     */
    public TableRow selectedRow;
    public View tableFooterView;

    /** Every view reloadTable added, so the next reload can take them out again. */
    private final ArrayList<View> tableViews = new ArrayList<>();
    /**
     * Null when the button's title is empty and after clearTable, so reloadTable checks it before
     * use.
     */
    private View showMoreButton;

    @Override
    public void setupScreenWithData(Screen screen) {
        super.setupScreenWithData(screen);
        // The order matters: reloadTable draws tableRows, which setDataRows builds from the array
        // read here.
        recentDataArray = getListData();
        setDataRows();
        reloadTable();
    }

    /** The list's rows from the screen data; subclasses read their own key. */
    public JSONArray getListData() {
        // A missing key or a value that is not an array gives null, which setDataRows treats as no
        // rows.
        Object list = Misc.screenDataObject(screenData, "rows");
        return list instanceof JSONArray ? (JSONArray) list : null;
    }

    /** One plain row per item, titled from its cell_data. */
    public void setDataRows() {
        tableRows.clear();
        // Non-object entries are skipped, so rowIndex counts made rows: [obj, "x", obj] gives
        // indexes 0 and 1.
        if (recentDataArray == null) return;
        for (int i = 0; i < recentDataArray.length(); i++) {
            JSONObject item = recentDataArray.optJSONObject(i);
            if (item == null) continue;
            JSONObject cellData = item.optJSONObject(TableRowData.CELL_DATA_KEY);
            // Items without cell_data take their title and subtitle straight from their own keys.
            if (cellData == null) cellData = item;
            TableRowData row = new TableRowData(cellData.optString("title"), cellData.optString("subtitle"), item, this);
            row.rowIndex = tableRows.size();
            tableRows.add(row);
        }
    }

    public void setResponseData(JSONArray data) {
        recentDataArray = data;
        setDataRows();
        reloadTable();
    }

    /** Takes the list of a reply (its response_data, or the reply itself) into the screen data. */
    @Override
    public void reloadWithData(JSONObject data) {
        // A reply with a response_data object contributes only that object; otherwise the whole
        // reply is merged.
        JSONObject source = data == null ? null : data.optJSONObject("response_data");
        if (source == null) source = data;
        if (source != null && screenData != null) {
            Object current = screenData.data.get(Screen.SCREEN_DATA_KEY);
            // The reply's entries are added to the current screen data object, or to a new one if
            // there is none.
            JSONObject merged = current instanceof JSONObject ? (JSONObject) current : new JSONObject();
            Misc.addEntriesFromJson(merged, source);
            screenData.data.put(Screen.SCREEN_DATA_KEY, merged);
        }
        // Runs even for a null reply, re-reading the list; the list only changes if the reply
        // carries "rows".
        setResponseData(getListData());
    }

    public boolean isRecentData() {
        // True when no separate array is set or both fields point to the same array object.
        return dataArray == null || dataArray == recentDataArray;
    }

    /** The title above the rows; none by default. */
    public String listTitle(boolean isEmpty) {
        return "";
    }

    public boolean hasHeaderSeparator() {
        return true;
    }

    public String footerAddText() {
        return "";
    }

    public String footerHeaderText() {
        return "";
    }

    /** Tap on the footer's add button. */
    public void onFooterButtonTapped() {
    }

    public boolean hasMoreResults() {
        // True while tableRows holds rows beyond those the last reload showed.
        return tableRows.size() > numberOfRows;
    }

    /** A subclass shows its own footer here, after the rows are made; the base list has none. */
    public void updateTableFooter() {
    }

    public void reloadTable() {
        reloadTable(null);
    }

    /** Rebuilds the rows; onComplete runs once they are laid out. */
    public void reloadTable(Runnable onComplete) {
        // Before the container exists nothing is drawn and onComplete never runs.
        if (screenItemsContainer == null) return;
        clearTable();
        // Children present before this reload are noted by identity, so afterwards only views this
        // reload added go into tableViews.
        Set<View> before = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) before.add(screenItemsContainer.getChildAt(i));

        // Lists always have a header, which their subclasses retitle when the list empties.
        String title = listTitle(tableRows.isEmpty());
        // The header is made once and kept across reloads; an empty title leaves its previous
        // text.
        if (header == null) {
            header = new HeaderLabel(activity);
            screenItemsContainer.addView(header, 0);
        }
        if (title != null && !title.isEmpty()) header.setText(title);
        // Rows insert themselves above the last child, so the footer goes in first.
        tableFooterView = createTableFooter();
        // The footer is appended last; the separator then goes at childCount - 1, just above it.
        screenItemsContainer.addView(tableFooterView);
        if (hasHeaderSeparator() && !tableRows.isEmpty()) {
            screenItemsContainer.addView(getSeparatorView(true, false), screenItemsContainer.getChildCount() - 1);
        }
        // Shows at most maxRows cells: 7 rows with maxRows 20 shows all 7.
        numberOfRows = Math.min(tableRows.size(), maxRows);
        for (int i = 0; i < numberOfRows; i++) {
            createRowCellView(null, i, tableRows.get(i));
        }
        // Called after the rows exist, so a subclass can size its footer from them.
        updateTableFooter();
        // "Show more" follows the rows, also where a subclass shows its footer its own way
        if (showMoreButton != null) showMoreButton.setVisibility(hasMoreResults() ? View.VISIBLE : View.GONE);

        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View child = screenItemsContainer.getChildAt(i);
            // The header is excluded so clearTable never removes it.
            if (!before.contains(child) && child != header) tableViews.add(child);
        }
        // Posted to the container's queue, so it runs after the views just added are laid out.
        if (onComplete != null) screenItemsContainer.post(onComplete);
    }

    private View createTableFooter() {
        LinearLayout footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.VERTICAL);
        String headerText = footerHeaderText();
        if (headerText != null && !headerText.isEmpty()) {
            TextView label = new TextView(activity);
            int margin = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
            label.setPadding(margin, margin, margin, 0);
            label.setText(headerText);
            footer.addView(label);
        }
        // No add button appears unless footerAddText returns non-empty text.
        addFooterButton(footer, footerAddText(), field -> onFooterButtonTapped());
        showMoreButton = addFooterButton(footer, ApiInstance.activityHelper.getLocalizedString("Show more"), field -> {
            // Each tap grows the page by 20 and rebuilds the whole table, which also makes a new
            // footer and button.
            maxRows += ROWS_PAGE;
            reloadTable();
        });
        return footer;
    }

    private View addFooterButton(LinearLayout footer, String title, ClickActionListener listener) {
        // Returns null for an empty title; otherwise the view CallToActionButton.create left on
        // the field.
        if (title == null || title.isEmpty()) return null;
        Field field = new Field();
        field.type = CallToActionButton.TYPE;
        field.title = title;
        // Footer buttons take the screen's bar color.
        field.color = screenData.barColor;
        field.clickActionListener = listener;
        CallToActionButton.create(activity, footer, field, -1);
        return field.view;
    }

    /** Takes the row views out of the screen. */
    public void clearTable() {
        if (screenItemsContainer != null) {
            // Only views recorded by reloadTable are removed, so fields and the header stay.
            for (View view : tableViews) screenItemsContainer.removeView(view);
        }
        tableViews.clear();
        // createRowCellView re-adds filter rows on each reload, so the old list is dropped here.
        filterRows.clear();
        showMoreButton = null;
    }

    /** The cell for the row's kind of data; it adds itself to the list (or to showMoreViewsContainer). */
    public TableRow createRowCellView(LinearLayout showMoreViewsContainer, int position, TableRowData rowData) {
        // Typed row data classes are checked before the message flags, so a
        // MessageInboxTableRowData always gets its inbox cell.
        TableRow row;
        if (rowData instanceof MessageInboxTableRowData) {
            row = new MessageInboxCellView(mainAct, (MessageInboxTableRowData) rowData, this, showMoreViewsContainer, position);
        } else if (rowData instanceof FilterTableRowData) {
            FilterTableRowData filterData = (FilterTableRowData) rowData;
            FilterRowView filterRowView = new FilterRowView(mainAct, filterData, this, showMoreViewsContainer, position);
            filterData.filterRowView = filterRowView;
            filterRows.add(filterData);
            if (filterRowView.hasSuperHeader) {
                new FilterHeaderCellView(mainAct, filterData, this, showMoreViewsContainer, position);
            }
            row = filterRowView;
        } else if (rowData instanceof ProviderTableRowData) {
            // Provider rows get the care-team profile cell only on CareTeamMembersListController;
            // elsewhere the BH provider cell.
            row = this instanceof CareTeamMembersListController
                    ? new CareTeamProfileCellView(mainAct, (ProviderTableRowData) rowData, this, showMoreViewsContainer, position)
                    : new BHProviderCellView(mainAct, rowData, this, showMoreViewsContainer, position);
        } else if (rowData instanceof SectionTableRowData) {
            row = new SectionRowView(mainAct, (SectionTableRowData) rowData, this, showMoreViewsContainer, position);
        } else if (rowData instanceof FileTableRowData) {
            row = new FileCellView(mainAct, rowData, this, showMoreViewsContainer, position);
        } else if (rowData.useMessageCell && screenData.name.equals("MessageCenterDetail")) {
            row = new MessageDetailGenericCellView(mainAct, rowData, this, showMoreViewsContainer, position);
            checkExpandOrCollapseRow(row, rowData);
        } else if (rowData.useMessageCell) {
            row = new MessageCenterInboxCellView(mainAct, rowData, this, showMoreViewsContainer, position, false);
        } else if (isExtraOptionsCell(rowData)) {
            // The cell is told whether the following row is also an extra-options cell; the last
            // row has none, so gets false.
            TableRowData next = position + 1 < tableRows.size() ? tableRows.get(position + 1) : null;
            row = new MessageHeaderExtraOptionsCellView(mainAct, rowData, this, showMoreViewsContainer, position,
                    next != null && isExtraOptionsCell(next));
            checkExpandOrCollapseRow(row, rowData);
        } else {
            row = new CommonCellView(mainAct, rowData, this, showMoreViewsContainer, position);
            checkExpandOrCollapseRow(row, rowData);
        }
        Logger.TDLogI(this, "Adding row of type: " + row.getClass().getSimpleName());
        return row;
    }

    /** A separator line between rows; fullWidth spans the screen, addLeftInset starts it after the row's icon. */
    public View getSeparatorView(boolean fullWidth, boolean addLeftInset) {
        View separator = new View(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator));
        // A full-width separator has no margins; otherwise both sides get the horizontal margin.
        int margin = fullWidth ? 0 : activity.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // addLeftInset replaces the left margin with the spinner size, while the right keeps the
        // computed margin.
        params.leftMargin = addLeftInset ? activity.getResources().getDimensionPixelSize(R.dimen.gardafen_general_spinner_size) : margin;
        params.rightMargin = margin;
        separator.setLayoutParams(params);
        separator.setBackgroundColor(activity.getResources().getColor(R.color.lightGrayColor));
        return separator;
    }

    public void checkExpandOrCollapseRow(TableRow row, TableRowData data) {
        if (row == null || data == null) return;
        if (data.expanded) row.expandRow();
        else row.collapseRow();
    }

    /** Rows shown as a message header's extra options. */
    public boolean isExtraOptionsCell(TableRowData data) {
        // A row counts as extra options by its flag or by any non-empty lower sub-label.
        return data != null && (data.useMessageHeaderExtraCell
                || (data.subLabelLower != null && !data.subLabelLower.toString().isEmpty()));
    }

    /**
     * The tapped row's data becomes the selection sent with the next request; the row's own action
     * runs, or else the screen's action.
     */
    public void onListRowClicked(TableRow row) {
        selectedRow = row;
        // The row's data is read from its table_row_key tag; without it the tap only updates
        // selectedRow.
        TableRowData data = row == null ? null : (TableRowData) row.getTag(R.id.table_row_key);
        if (data == null) return;
        // The old selection is dropped first; if conversion fails the error is logged and the
        // action still runs with an empty selection.
        selectedData.clear();
        try {
            if (data.rawData != null) selectedData.putAll(JSON.toMap(data.rawData));
        } catch (Exception e) {
            Logger.TDLogE(this, " onListRowClicked: " + e.getMessage());
        }
        // The row's own action wins; with neither action the tap only changes the selection.
        Action action = data.cellAction != null ? data.cellAction : screenData.action;
        if (action == null) return;
        // Only url and document actions show the spinner, since only they wait on a reply.
        if (isAsyncRowAction(action)) startRowActivityIndicatorView(row);
        handleAction(action, null);
    }

    /** The profile button of a provider row: selects the provider and runs the screen's action. */
    public void openDetailView(JSONObject rawData) {
        selectedData.clear();
        try {
            if (rawData != null) selectedData.putAll(JSON.toMap(rawData));
        } catch (Exception e) {
            Logger.TDLogE(this, " openDetailView: " + e.getMessage());
        }
        // Runs the screen's action, ignoring any cell action of the row.
        screenActionRequested();
    }

    @Override
    public void actionSuccessCompletion(URLResponse response, PostRefreshStackTask postTask) {
        // Success stops only the tapped row's spinner.
        if (selectedRow != null) stopRowActivityIndicatorView(selectedRow);
        super.actionSuccessCompletion(response, postTask);
    }

    @Override
    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error) {
        // Failure stops the spinner of every row, since it does not track which one started.
        stopActivityIndicatorViewForAllRows();
        super.actionFailureCompletion(error);
    }

    public void stopActivityIndicatorViewForAllRows() {
        if (screenItemsContainer == null) return;
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View child = screenItemsContainer.getChildAt(i);
            // Only direct children of the container are checked; rows nested in other views keep
            // their spinner.
            if (child instanceof TableRow) stopRowActivityIndicatorView((TableRow) child);
        }
    }

    /** Shows the row's spinner in place of its arrow while its request runs. */
    public static void startRowActivityIndicatorView(TableRow row) {
        setRowSpinner(row, true);
    }

    public static void stopRowActivityIndicatorView(TableRow row) {
        setRowSpinner(row, false);
    }

    private static void setRowSpinner(TableRow row, boolean running) {
        if (row == null) return;
        View spinner = row.findViewById(R.id.common_row_thumbnail_spinner);
        if (spinner != null) spinner.setVisibility(running ? View.VISIBLE : View.GONE);
        View carrot = row.findViewById(R.id.common_row_carrot);
        // The arrow is toggled only for rows that show it, or have no data; INVISIBLE keeps its
        // space so the row does not shift.
        if (carrot != null && (row.getRowData() == null || row.getRowData().showCarrot)) {
            carrot.setVisibility(running ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /** Row actions that wait for the network. */
    public static boolean isAsyncRowAction(Action action) {
        // Matches the type exactly, so a null or differently cased type counts as not async.
        return action != null && ("url".equals(action.type) || "document".equals(action.type));
    }
}
