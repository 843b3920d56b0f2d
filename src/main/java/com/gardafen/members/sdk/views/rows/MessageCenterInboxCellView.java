/*
 * Builds one message-center inbox row. It inflates a layout into a TableRow, adds an unread marker
 * when the message has not been viewed, tags the row with its data and then runs the inherited
 * handle* steps in a fixed order. A placeholder row, flagged by noMessages or by the literal title
 * "YOU HAVE NO MESSAGES", gets a gray, centered title that fills the row. When TalkBack is on and
 * the row gains accessibility focus, the default event is replaced by a spoken summary built from
 * the row data: unread state, sender with time or date, title, a body capped near 150 characters,
 * thread count and a tap hint.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.TDFonts;

public class MessageCenterInboxCellView extends TableRow {

    protected MainActivity mainActivity;
    protected ListViewController listViewController;
    protected LinearLayout showMoreViewsContainer;
    /**
     * Passed unchanged to handleBackgroundColor and handleViewFinalizingTasks during setup.
     */
    protected int counter;
    protected boolean noMessages;

    public MessageCenterInboxCellView(MainActivity context, TableRowData thisRowData, ListViewController thisListViewController, LinearLayout someShowMoreViewsContainer, int counter, boolean noMessages) {
        super(context);

        this.rowData = thisRowData;
        this.mainActivity = context;
        this.listViewController = thisListViewController;
        this.showMoreViewsContainer = someShowMoreViewsContainer;
        this.counter = counter;
        this.noMessages = noMessages;

        // initView sets rowView and attaches it before the unread marker and the setup steps run
        // against this row.
        initView();

        if (!thisRowData.viewed) {
            addUnreadMarker(thisListViewController);
        }

        // Stored under R.id.table_row_key so code holding only the view can read back its
        // TableRowData.
        this.setTag(R.id.table_row_key, this.rowData);

        performSetup();
    }

    protected void initView() {
        LayoutInflater inflater = (LayoutInflater) this.mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.gardafen_row_list_view_message_center_inbox, null);
        this.rowView = row;
        // The inflated content is attached with no parent at inflate time, so this flag is what
        // lets it show the row's pressed and selected states.
        row.setDuplicateParentStateEnabled(true);
        this.addView(row);
    }

    @Override
    protected void performSetup() {
        this.setRowClickListener(this.listViewController, this.rowData, this);
        handleRightLabel(this.rowData);
        handleNameLabel(this.rowData);
        handleSenderNameLabel(this.rowData);
        handleSublabel(this.rowData);
        handleMessageThreadBadge(this.rowData);
        handleLowerSublabel(this.rowData, this.listViewController);
        handleBackgroundColor(this.listViewController, this.rowData, this.counter);
        handleThumbnails(this.listViewController, this.rowData);
        handleEllipsize(this.rowData);
        handleViewFinalizingTasks(this.listViewController, this.rowData, this.counter, this.showMoreViewsContainer);
    }

    @Override
    protected TextView handleNameLabel(TableRowData rowData) {
        TextView rowTitleLabel = super.handleNameLabel(rowData);
        // When noMessages is true the string comparison is skipped; otherwise nameLabel must be
        // non-null or equals throws.
        if (this.noMessages || rowData.nameLabel.equals("YOU HAVE NO MESSAGES")) {
            TDFont.setFont(rowTitleLabel, TDFonts.regularFont());
            rowTitleLabel.setTextColor(Color.GRAY);
            rowTitleLabel.setGravity(Gravity.CENTER);
            // Both dimensions become MATCH_PARENT so the centered gray text sits in the middle of
            // the whole row.
            rowTitleLabel.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            rowTitleLabel.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        return rowTitleLabel;
    }

    @Override
    public void onConfigurationChanged() {
        if (this.senderNameLabel != null) {
            TDFont.setFont(this.senderNameLabel, TDFonts.messageThreadSubLabelFont());
        }

        if (this.lowerSubLabelTV != null) {
            TDFont.setFont(this.lowerSubLabelTV, TDFonts.messageThreadSubLabelFont());
        }

        if (this.messageThreadNumTextView != null) {
            TDFont.setFont(this.messageThreadNumTextView, TDFonts.messageThreadSubLabelFont());
        }

        if (this.subLabelTextView != null) {
            TDFont.setFont(this.subLabelTextView, TDFonts.messageThreadSubLabelFont());
        }
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {

        // Any other event type, automated testing, or TalkBack being off falls through to the
        // normal event; only accessibility focus is turned into a spoken summary, and then super
        // is not called.
        if (ApiInstance.isAutomatedTesting || !ApiInstance.isTalkbackEnabled() || eventType != AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            super.sendAccessibilityEvent(eventType);
            return;
        }

        StringBuilder descBuilder = new StringBuilder();

        if (!this.rowData.viewed) {
            descBuilder.append(ApiInstance.activityHelper.getLocalizedString("Unread message.") + " ");
        }

        // A short subLabel is read as a time and a longer one as a date, e.g. "10:30 AM" has 8
        // characters and gives the "at" phrasing; subLabel must be non-null.
        if (this.rowData.subLabel.length() < 9) {
            descBuilder.append(ApiInstance.activityHelper.getLocalizedString("Message from %s at %s.", this.rowData.messageSenderLabel, this.rowData.subLabel));
        } else {
            descBuilder.append(ApiInstance.activityHelper.getLocalizedString("Message from %s on %s.", this.rowData.messageSenderLabel, this.rowData.subLabel));
        }

        final int MAX_CONTENT_LENGTH = 150;
        if (this.rowData.nameLabel != null) {
            descBuilder.append(" ").append(this.rowData.nameLabel).append(". ");
        }
        if (this.rowData.subLabelLower != null) {
            // long content is cut at the first space after MAX_CONTENT_LENGTH
            int maxLength = this.rowData.subLabelLower.length();
            if (maxLength > MAX_CONTENT_LENGTH) {
                // For a 400-character body whose first space at or after index 150 is at 153,
                // maxLength becomes 153; if there is no such space indexOf returns -1 and the
                // whole body is kept.
                maxLength = this.rowData.subLabelLower.toString().indexOf(' ', MAX_CONTENT_LENGTH);
                if (maxLength == -1) {
                    maxLength = this.rowData.subLabelLower.length();
                }
            }
            descBuilder.append(this.rowData.subLabelLower.subSequence(0, maxLength));
            // A length that differs from the full length means a cut happened, so the truncation
            // notice replaces the plain closing period.
            if (maxLength != this.rowData.subLabelLower.length()) {
                descBuilder.append(". ").append(ApiInstance.activityHelper.getLocalizedString("Content truncated."));
            } else {
                descBuilder.append(".");
            }
        }

        if (this.rowData.tdMessage != null) {
            // Counts of 0 or 1, or a negative value, all fall into the singular "1 thread." text.
            if (this.rowData.tdMessage.numThreads > 1) {
                descBuilder.append(" ")
                        .append(ApiInstance.activityHelper.getLocalizedString("%s threads.", this.rowData.tdMessage.numThreads));
            } else {
                descBuilder.append(" ")
                        .append(ApiInstance.activityHelper.getLocalizedString("1 thread."));
            }
        }

        descBuilder.append(" ")
                .append(ApiInstance.activityHelper.getLocalizedString("Double tap to open message"));

        // The summary is spoken as one announcement in place of the focus event.
        announceForAccessibility(descBuilder.toString());
    }
}
