package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.ListViewAction;

/**
 * Modal that adds a doctor. DoctorsListViewController sets itself as the screen's delegate, so
 * the saved list comes back to that list.
 */
public final class DoctorNewViewController extends BaseViewController {

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        // Hand the response back to the delegate list and close the modal
        if (screenData.delegate instanceof ListViewAction && response.responseScreens.size() == 0) {
            ((ListViewAction) screenData.delegate).reloadWithData(response.responseJSON);
            mainAct.navigationController.hideModalScreen(true);
        }

        super.actionSuccessCompletion(response);
    }
}
