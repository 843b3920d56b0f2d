package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.ListViewAction;

/**
 * Manual pharmacy entry. PharmacySearchViewController hands it the delegate of its own screen, so
 * the saved list comes back to that list.
 */
public final class NewPharmacyViewController extends BaseViewController {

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
