/*
 * Builds the detail screen for one pharmacy: it creates views for the screen's fields, picks out
 * the select button and, when the screen data holds a Pharmacy under "pharmacy_data", inflates a
 * list-style row with name, address, distance and tags at the top of the container. References to
 * that row's labels are kept so onConfigurationChanged can reapply fonts; until
 * setupScreenWithData has built the row they stay null and are skipped.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.TagLabel;
import com.gardafen.members.sdk.views.rows.TableRow;

public final class PharmacyMapDetailViewController extends BaseViewController {

    public static final String NAME = "PharmacyMapDetailViewController";

    private TextView nameLabel;
    private TextView subLabelTextView;
    private TextView rightLabel;
    private TagLabel tagLabel;
    public CallToActionButton selectButton;

    @Override
    public void setupScreenWithData(Screen screen) {
        screenData = screen;

        // Fields carrying "TDFieldOptionIgnore" get no view.
        for (Field field : screen.fields) {
            if (field.params.contains("TDFieldOptionIgnore")) {
                continue;
            }
            createViewForField(this.screenItemsContainer, null, field);
        }

        // selectButton changes only when the view registered as "selectButton" is a
        // CallToActionButton.
        View button = fields.get("selectButton");
        if (button != null && button instanceof CallToActionButton) {
            this.selectButton = (CallToActionButton) button;
        }

        Object data = screen.data.get("pharmacy_data");
        if (data != null) {
            // The cast expects a Pharmacy object under "pharmacy_data"; any other type throws
            // ClassCastException.
            Pharmacy pharmacyData = (Pharmacy) data;

            // The pharmacy's raw JSON is wrapped in a new Action that replaces the screen's
            // existing action.
            Action action = new Action();
            action.data = pharmacyData.rawData;
            screen.action = action;

            // Create the row
            View rowView = this.activity.getLayoutInflater().inflate(R.layout.gardafen_row_list_view_common, null);

            TextView temp = rowView.findViewById(R.id.common_row_name_label);
            this.nameLabel = temp;
            if (temp != null) {
                nameLabel.setText(pharmacyData.storeName);
            }

            temp = rowView.findViewById(R.id.common_row_sub_label);
            this.subLabelTextView = temp;
            if (temp != null) {
                subLabelTextView.setText(pharmacyData.addressString);
            }
            this.rightLabel = rowView.findViewById(R.id.common_row_right_label);
            if (this.rightLabel != null) {
                // Distance is shown only when it is non-empty and not the literal string "null".
                if (!pharmacyData.distance.isEmpty() && !pharmacyData.distance.equals("null")) {
                    this.rightLabel.setText(PharmacySearchViewController.getPharmacyDistanceString(pharmacyData.distance));
                }
            }
            View carrot = rowView.findViewById(R.id.common_row_carrot);
            if (carrot != null) {
                // INVISIBLE rather than GONE, so the row keeps the arrow's space in its layout.
                carrot.setVisibility(View.INVISIBLE);
            }

            // Flags are read again from the raw JSON, and only an exact "Y" counts.
            boolean is24hr = pharmacyData.rawData.optString("twenty_four_hour_flg").equals("Y");
            boolean isMailOrder = pharmacyData.rawData.optString("mail_order_flg").equals("Y");

            this.tagLabel = TableRow.handle24hr(rowView, is24hr, screen.barColor, isMailOrder);

            // Index 0 puts the pharmacy row above all the field views created earlier.
            this.screenItemsContainer.addView(rowView, 0);
        }

        // The top padding is negative and scales with density, e.g. density 3.0 gives -round(10 *
        // 1.5) = -15 pixels; the bottom padding is the general horizontal margin dimension.
        this.screenItemsContainer.setPadding(0, -Math.round(10 * (ApiInstance.density / 2)), 0, this.activity.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin));
    }

    @Override
    public void onConfigurationChanged() {
        // Each label is checked for null because the row, and so these references, exists only
        // when pharmacy data was supplied.
        super.onConfigurationChanged();

        if (this.nameLabel != null) {
            TDFont.setFont(this.nameLabel, TDFonts.listCellTitleFont());
        }
        if (this.subLabelTextView != null) {
            TDFont.setFont(this.subLabelTextView, TDFonts.fieldBodyFont());
        }
        if (this.rightLabel != null) {
            TDFont.setFont(this.rightLabel, TDFonts.listCellSubtitleFont());
        }

        if (this.tagLabel != null) {
            this.tagLabel.onConfigurationChanged();
        }
    }

}
