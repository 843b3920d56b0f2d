/*
 * Keeps the sign-up button disabled until the username field's asynchronous check reports no
 * problem. Setup finds the username text field and the sign-up button by key and type, and
 * attaches a listener only when both exist and the field has async validation. The listener turns
 * the button off on every edit and at each check start, clears the shown error when a check
 * starts, and on completion either turns the button on or shows the returned message with the
 * button left off.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.AsyncValidationListener;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

/** @hide */
@SuppressWarnings({"unused"})
public final class ActivationAccountViewController extends BaseViewController
{
    public static final String NAME = "ActivationAccountViewController";
    private FormTextFieldContainer fieldUsername;
    private CallToActionButton buttonSignMeUp;

    @Override
    public void setupScreenWithData(Screen screenData)
    {
        super.setupScreenWithData(screenData);

        View username = fields.get("username");
        // A view of another type under this key leaves the field unset, which skips the validation
        // wiring.
        if (username != null && username instanceof FormTextFieldContainer)
        {
            fieldUsername = (FormTextFieldContainer) username;
        }

        View signUpButton = fields.get("signUpButton");
        if (signUpButton != null && signUpButton instanceof CallToActionButton)
        {
            buttonSignMeUp = (CallToActionButton) signUpButton;
        }
        if (this.fieldUsername != null && fieldUsername.hasAsyncValidation() && buttonSignMeUp != null)
        {
            handleUsernameValidation();
        }
    }

    private void handleUsernameValidation()
    {
        buttonSignMeUp.setEnabled(false);
        fieldUsername.setOnAcyncValidationListener(new AsyncValidationListener()
        {
            @Override public void onInputChanged()
            {
                buttonSignMeUp.setEnabled(false);
            }

            @Override public void onValidationStarted(long timestamp, String value)
            {
                buttonSignMeUp.setEnabled(false);
                mainAct.hideError();
            }

            @Override public void onValidationCompleted(long timestamp, String matches)
            {
                // A null result means the username passed; any string is the error text to show.
                if (matches == null)
                {
                    buttonSignMeUp.setEnabled(true);
                }
                else
                {
                    mainAct.showError(matches);
                }
            }
        });
    }
}
