package com.gardafen.members.sdk.views.rows;

import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.controllers.MessageCenterListViewController;
import com.gardafen.members.sdk.data.message.TDMessageV2;
import com.gardafen.members.sdk.data.rows.MessageInboxTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;

/**
 * Inbox row for one message room. It looks like a MessageCenterInboxCellView, takes its read
 * state, date and provider from the room, and goes in at the row data's position when one is
 * given.
 */
public class MessageInboxCellView extends MessageCenterInboxCellView {

    public MessageInboxCellView(MainActivity context, MessageInboxTableRowData thisRowData, ListViewController thisListViewController, LinearLayout someShowMoreViewsContainer, int counter) {
        super(context, fromRoom(thisRowData), thisListViewController, someShowMoreViewsContainer, counter, thisRowData.getTdMessageV2().isEmpty());
    }

    /**
     * The base constructor reads these labels and the read state, so they are set before it runs.
     */
    private static MessageInboxTableRowData fromRoom(MessageInboxTableRowData rowData) {
        TDMessageV2 room = rowData.getTdMessageV2();
        rowData.viewed = room.getViewed();
        rowData.rightLabel = room.getUpdatedAt();
        if (room.getProviderName() != null) {
            rowData.messageSenderLabel = room.getProviderName();
        }
        return rowData;
    }

    public MessageInboxTableRowData getTableRowData() {
        return (MessageInboxTableRowData) rowData;
    }

    @Override
    protected void handleViewFinalizingTasks(ListViewController aListViewController, TableRowData aData, int aViewHeaderCount, LinearLayout aShowMoreViewsContainer) {
        Integer position = getTableRowData().getRowPosition();
        if (position == null) {
            super.handleViewFinalizingTasks(aListViewController, aData, aViewHeaderCount, aShowMoreViewsContainer);
        } else {
            super.handleViewFinalizingTasks(aListViewController, aData, aViewHeaderCount, aShowMoreViewsContainer, position,
                    aListViewController instanceof MessageCenterListViewController);
        }
    }
}
