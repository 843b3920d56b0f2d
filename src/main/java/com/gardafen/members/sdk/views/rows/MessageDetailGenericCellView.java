/*
 * Builds a message-detail row that toggles between collapsed and expanded on tap instead of using
 * the inherited click handling. Setup inflates the layout and runs the handle* steps. It then
 * appends one CallToActionButton per message action field, chained vertically, and installs
 * accessibility delegates on the row and its text labels. expandRow and collapseRow show or hide
 * the second sub-label, the right label, the action buttons and every child whose tag contains
 * "collapsible", and swap the first sub-label text. Both also turn off the
 * ApiInstance.userInteractionEnabled flag for 250 ms, then turn it back on and send a focus event.
 * onConfigurationChanged reapplies fonts and forwards the change to each action button.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.message.MessageDetailCellAccessibilityDelegate;
import com.gardafen.members.sdk.utils.accessibility.message.MessageTextContentAccessibilityDelegate;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.TDTextView;

import java.util.ArrayList;

public final class MessageDetailGenericCellView  extends TableRow {
    private MainActivity mainActivity;
    private ListViewController listViewController;
    private LinearLayout showMoreViewsContainer;
    private int counter;
    /**
     * Refilled by handleMessageActionFields; expandRow, collapseRow and onConfigurationChanged
     * walk it to toggle or restyle the buttons.
     */
    ArrayList<CallToActionButton> actionButtons = new ArrayList<>();
    /**
     * Holds this row so the delayed collapse task can send the focus event from it.
     */
    private View thisView;

    public MessageDetailGenericCellView(MainActivity context, TableRowData thisRowData, ListViewController thisListViewController, LinearLayout someShowMoreViewsContainer, int counter) {
        super(context);

        this.rowData = thisRowData;
        this.mainActivity = context;
        this.listViewController = thisListViewController;
        this.showMoreViewsContainer = someShowMoreViewsContainer;
        this.counter = counter;
        this.thisView = this;

        initView();
        this.setTag(R.id.table_row_key, this.rowData);

        performSetup();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) this.mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.gardafen_row_list_view_message_detail_generic, null);
        this.rowView = row;
        row.setDuplicateParentStateEnabled(true);
        this.addView(row);
    }

    @Override
    protected void setRowClickListener(final ListViewController listViewController, final TableRowData rowData, final TableRow thisView) {
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                if (MessageDetailGenericCellView.this.isCollapsed()) {
                    MessageDetailGenericCellView.this.expandRow();
                } else {
                    MessageDetailGenericCellView.this.collapseRow();
                }
            }
        });
    }

    @Override
    protected void performSetup() {
        // Action buttons are added after the other handle steps, so the first one anchors below
        // whatever child those steps left last. Delegates are configured last and attach only to
        // labels that are non-null at that point.
        this.setRowClickListener(this.listViewController, this.rowData, this);
        handleCarrot(this.rowData);
        handleRightLabel(this.rowData);
        handleLinksV2(this.listViewController, this.rowData);
        handleNameLabel(this.rowData);
        handleMessageSenderThumbnail(this.listViewController, this.rowData);
        handleSublabel(this.rowData);
        handleLowerSublabel(this.rowData, this.listViewController);
        handleBackgroundColor(this.listViewController, this.rowData, this.counter);
        handleEllipsize(this.rowData);
        handleMessageActionFields(this.rowData);
        handleViewFinalizingTasks(this.listViewController, this.rowData, this.counter, this.showMoreViewsContainer);
        configureAccessibilityDelegates(this.rowData);
    }

    @Override
    public void expandRow() {
        super.expandRow();
        // The flag stays false until the task posted below runs 250 ms later, so interaction is
        // blocked while the row changes size.
        ApiInstance.userInteractionEnabled = false;

        TextView rowSublabelTwo = (TDTextView) this.findViewById(R.id.common_row_sub_label_two);
        if (rowSublabelTwo != null) {
            rowSublabelTwo.setVisibility(View.VISIBLE);
            // A 999-line limit with no ellipsis shows the full second sub-label when expanded.
            rowSublabelTwo.setMaxLines(999);
            rowSublabelTwo.setEllipsize(null);
            rowSublabelTwo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        TextView rowSublabel = (TDTextView) this.findViewById(R.id.common_row_sub_label);
        if (rowSublabel != null) {
            // Expanded rows show subLabel here, while collapsed rows show the tag-stripped
            // subLabelLower. Because this label is hidden from accessibility, its text is folded
            // into the title's description, which requires nameLabel to be non-null.
            rowSublabel.setText(this.rowData.subLabel);
            rowSublabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            this.nameLabel.setContentDescription(this.rowData.nameLabel + ". " + this.rowData.subLabel);
        }

        TextView rowRight = (TDTextView) this.findViewById(R.id.common_row_right_label);
        if (rowRight != null) {
            rowRight.setVisibility(View.GONE);
            rowRight.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        if (actionButtons.size() > 0) {
            for (CallToActionButton cta : actionButtons) {
                cta.setVisibility(View.VISIBLE);
                cta.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }

        // Every child with a tag must carry a String tag, since the cast below throws on any other
        // type; a child is shown when that tag contains "collapsible".
        RelativeLayout internalContainer = (TableRow) findViewById(R.id.row_internal_container);
        for (int i = 0; i < internalContainer.getChildCount(); i++) {
            View child = internalContainer.getChildAt(i);
            if (child.getTag() != null) {
                String collapsibleTag = (String) child.getTag();
                if (collapsibleTag.contains("collapsible")) {
                    child.setVisibility(View.VISIBLE);
                    child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                }
            }
        }
        // The row itself stops being reported as an accessibility node while expanded; the
        // collapse task turns it back on.
        this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        listViewController.activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ApiInstance.userInteractionEnabled = true;
                // Focus is announced from the title label, since the row itself is not important
                // for accessibility while expanded.
                nameLabel.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 250);
    }

    @Override
    public void collapseRow() {
        super.collapseRow();
        ApiInstance.userInteractionEnabled = false;

        TextView rowSublabelTwo = (TDTextView) this.findViewById(R.id.common_row_sub_label_two);
        if (rowSublabelTwo != null) {
            rowSublabelTwo.setVisibility(View.GONE);
            rowSublabelTwo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        TextView rowSublabel = (TDTextView) this.findViewById(R.id.common_row_sub_label);
        if (rowSublabel != null) {
            // The non-greedy pattern removes each tag on its own, e.g. "<b>Hi</b> there" becomes
            // "Hi there"; subLabelLower must be non-null.
            rowSublabel.setText(this.rowData.subLabelLower.toString().replaceAll("\\<.*?>",""));//strip HTML tags
            rowSublabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        TextView rowRight = (TDTextView) this.findViewById(R.id.common_row_right_label);
        if (rowRight != null) {
            rowRight.setVisibility(View.VISIBLE);
            rowRight.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        if (actionButtons.size() > 0) {
            for (CallToActionButton cta : actionButtons) {
                cta.setVisibility(View.GONE);
                cta.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }

        RelativeLayout internalContainer = (TableRow) findViewById(R.id.row_internal_container);
        for (int i = 0; i < internalContainer.getChildCount(); i++) {
            View child = internalContainer.getChildAt(i);
            if (child.getTag() != null && ((String) child.getTag()).contains("collapsible")) {
                child.setVisibility(View.GONE);
                child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }

        listViewController.activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ApiInstance.userInteractionEnabled = true;
                //make the row accessible again before sending the focus event
                MessageDetailGenericCellView.this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                // Focus returns to the row only after it is accessible again, mirroring the title
                // focus sent by expandRow.
                MessageDetailGenericCellView.this.thisView.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 250);
    }

    private void handleMessageActionFields(TableRowData rowData) {
        // The list starts empty for each fill, so it holds only the buttons created in this call.
        actionButtons.clear();

        if (rowData.messageActionFields.size() > 0){
            //find the container
            RelativeLayout rel = (TableRow) findViewById(R.id.row_internal_container);

            //the first button goes below the container's last child
            int hookId = rel.getChildAt(rel.getChildCount() - 1).getId();
            for(Field field : rowData.messageActionFields){
                field.clickActionListener = new ClickActionListener() {
                    @Override
                    public void onFieldClicked(Field field) {
                        // Each button's click is routed to the controller together with that
                        // field's own action and the field itself.
                        listViewController.handleAction(field.action, field);
                    }
                };
                CallToActionButton newCTA = new CallToActionButton(listViewController.activity, field);
                // Adding the button first gives it default RelativeLayout params if it has none,
                // which the cast and the BELOW rule below rely on.
                rel.addView(newCTA);

                actionButtons.add(newCTA);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) newCTA.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, hookId);
                // Top and right margins come from dimension resources; left and bottom stay 0.
                params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.gardafen_field_vertical_margin), getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin), 0);

                //the next in the chain will be below the current one
                hookId = newCTA.getId();
            }
        }
    }

    @Override
    public void onConfigurationChanged() {
        // The base row's configuration handling runs first, then the title, date and body fonts
        // are overridden with message-specific fonts.
        super.onConfigurationChanged();
        if (this.rightLabel != null) {
            TDFont.setFont(rightLabel, TDFonts.messageThreadDateFont());
        }

        if (this.nameLabel != null) {
            TDFont.setFont(nameLabel, TDFonts.messageTitleFont());
        }

        for (CallToActionButton actionbtn : actionButtons) {
            /* call subview's configuration change method */
            actionbtn.onConfigurationChanged();
        }
        if (this.lowerSubLabelTV != null) {
            TDFont.setFont(lowerSubLabelTV, TDFonts.messageBodyFont());
        }
    }

    private void configureAccessibilityDelegates(TableRowData rowData){
        // The row delegate receives the row data, and each present text label gets its own
        // delegate that also keeps a reference to this row.
        ViewCompat.setAccessibilityDelegate(this, new MessageDetailCellAccessibilityDelegate(this, rowData));

        if (nameLabel != null) {
            MessageTextContentAccessibilityDelegate titleLabelA11yDelegate = new MessageTextContentAccessibilityDelegate(nameLabel, this);
            ViewCompat.setAccessibilityDelegate(this.nameLabel, titleLabelA11yDelegate);
        }

        if (lowerSubLabelTV != null) {
            MessageTextContentAccessibilityDelegate lowerSublabelA11yDelegate = new MessageTextContentAccessibilityDelegate(lowerSubLabelTV, this);
            ViewCompat.setAccessibilityDelegate(this.lowerSubLabelTV, lowerSublabelA11yDelegate);
        }
    }
}
