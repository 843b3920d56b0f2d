/*
 * Controls the consult reply screen. When an action succeeds, it shows the screens the response
 * carries, or else runs the parent handling and closes the modal. Both pause paths hide the
 * keyboard, and outgoing requests drop the "selectedData" parameter.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.Misc;

// controller for the screen shown when replying to consults
public final class MessageCenterReplyViewController extends BaseViewController {
    @SuppressWarnings("WeakerAccess")
    public static final String NAME = "MessageCenterReplyViewController";

    @Override
    public void actionSuccessCompletion(URLResponse responseHandler) {
        if (responseHandler.shouldShowScreens()) {
            configureResponseScreen(responseHandler);
        } else {
            // The parent handling runs before the modal is hidden.
            super.actionSuccessCompletion(responseHandler);
            // hide the modal screen
            mainAct.navigationController.hideModalScreen();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // close keyboard
        Misc.hideSoftKeyboard(mainAct);
    }

    @Override
    public void onActivityPaused() {
        super.onActivityPaused();
        // close keyboard
        Misc.hideSoftKeyboard(mainAct);
    }

    @Override
    public URLRequest buildURLRequest() {
        // Only the parameter map is changed, and a request without "selectedData" passes through
        // as built.
        URLRequest request = super.buildURLRequest();
        // Remove the selected data from the request params
        if (request.params.containsKey("selectedData")) {
            request.params.remove("selectedData");
        }
        return request;
    }
}
