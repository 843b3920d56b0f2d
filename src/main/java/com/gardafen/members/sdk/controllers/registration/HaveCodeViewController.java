/*
 * Controls the registration screens that offer an activation code, login toggle or health card
 * scan. Before the screen is built, on API levels below 17 the "scanHealthCardButton" field is
 * removed from the screen data, so no button is created for it. The selectors
 * "toggleLoginActivate" and "didPressScanHealthIDCardButton" are handled here, and any other
 * selector goes to the base controller.
 */
package com.gardafen.members.sdk.controllers.registration;

import android.os.Build;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;

public class HaveCodeViewController extends BaseViewController {
    public static final String NAME = "HaveCodeViewController";

    @Override
    public void setupScreenWithData(Screen data) {
        // The field is removed from data.fields before super.setupScreenWithData runs, so its view
        // is never built. This changes the passed Screen object itself.
        if (Build.VERSION.SDK_INT < 17) {
            final Field healthCardButtonField = Field.getFieldByName(data.fields, "scanHealthCardButton");
            if (healthCardButtonField != null) {
                data.fields.remove(healthCardButtonField);
            }
        }
        super.setupScreenWithData(data);
    }

    @Override
    public void invokeSelector(final String selector) {
        switch (selector) {
            case "toggleLoginActivate":
                toggleLoginActivate();
                break;
            case "didPressScanHealthIDCardButton":
                didPressScanHealthIDCardButton();
                break;
            default:
                super.invokeSelector(selector);
                break;
        }
    }

    /***************************************************************************
     ****************************** SELECTORS **********************************
    ***************************************************************************/
    private void toggleLoginActivate() {
        BaseViewController destController = null;

        // Swaps between the two screens: ActivationCallType pushes AuthorizationLogin and the
        // reverse. On any other screen nothing is pushed.
        if (screenData.name.equals("ActivationCallType")) {
            destController = Screen.loadScreenByName(activity, "AuthorizationLogin");
            navigationController.pushViewController(destController, true);
        } else if (screenData.name.equals("AuthorizationLogin")) {
            destController = Screen.loadScreenByName(activity, "ActivationCallType");
            navigationController.pushViewController(destController, true);
        }
    }
    private void didPressScanHealthIDCardButton() {
        BaseViewController destController = Screen.loadScreenByName(activity, "ActivationScanHealthCard");
        // When no screen loads under that name, the tap does nothing.
        if (destController != null) {
            navigationController.pushViewController(destController, true);
        }
    }
}
