package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.ListViewAction;

/**
 * Screen that adds a doctor: a modal over DoctorsListViewController, or pushed on the EHR pick
 * list's stack. That list sets itself as the screen's delegate, so the saved list comes back to it.
 */
public final class DoctorNewViewController extends BaseViewController {

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        // Hand the response back to the delegate list and go back to it: pop when pushed, else
        // close the modal
        if (screenData.delegate instanceof ListViewAction && response.responseScreens.size() == 0) {
            ((ListViewAction) screenData.delegate).reloadWithData(response.responseJSON);
            if (navigationController.getScreensCount() > 1) navigationController.popScreen(true, false, null);
            else mainAct.navigationController.hideModalScreen(true);
        }

        super.actionSuccessCompletion(response);
    }
}
