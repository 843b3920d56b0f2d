package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.views.rows.TableRow;

/**
 * Doctor list for EHR. A tapped row is handed to the delegate (the visit's PCP form) instead of
 * following the base flow, whether or not there is a DoctorNew screen.
 */
public final class DoctorsListEHRViewController extends DoctorsListViewController {
    public static final String NAME = "DoctorsListEHRViewController";

    @Override
    public void onListRowClicked(TableRow row) {
        // With a DoctorNew screen and no picking delegate, the base row handling runs. Otherwise
        // the delegate gets the row data and the modal closes.
        if (ApiInstance.data.getScreenByName("DoctorNew") != null && !(screenData.delegate instanceof DoctorsSearchListActions)) {
            super.onListRowClicked(row);
        } else if (screenData.delegate != null && screenData.delegate instanceof DoctorsSearchListActions) {
            TableRowData d = (TableRowData)row.getTag(R.id.table_row_key);
            ((DoctorsSearchListActions)screenData.delegate).didSelectDoctorWithData(d);
            mainAct.navigationController.hideModalScreen();
        }
    }

    @Override
    public void onFooterButtonTapped() {
        DoctorNewViewController c = (DoctorNewViewController)Screen.loadScreenByName(activity, "DoctorNew");
        if (c != null) {
            // The new-doctor screen shares this screen's request object, so whatever it sends
            // includes these params; the saved list comes back to this list.
            c.urlRequest = urlRequest;
            c.screenData.delegate = this;
            navigationController.pushViewController(c, true);
        }
    }

    @Override
    public URLRequest buildURLRequest() {
        URLRequest d = super.buildURLRequest();
        if (selectedRow != null) {
            try {
                TableRowData dat = (TableRowData)selectedRow.getTag(R.id.table_row_key);
                // Adds the selected row's raw fields to the request. Any failure leaves the
                // request as the base built it.
                d.params.putAll(JSON.toMap(dat.rawData));
            } catch (Exception ignore) { }
        }
        return d;
    }

    // Define any required actions for EHRs
    public interface DoctorsSearchListActions {
        /**
         * Called with the chosen row's data; ConsultationImagesPcp fills its PCP fields from it.
         */
        void didSelectDoctorWithData(TableRowData data);
    }
}
