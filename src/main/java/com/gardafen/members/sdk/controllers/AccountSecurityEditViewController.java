package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

/** @hide */
@SuppressWarnings({"unused"})
public final class AccountSecurityEditViewController extends BaseViewController
{
    public static final String NAME = "AccountSecurityEditViewController";
    private FormTextFieldContainer oldPasswordField;
    private FormTextFieldContainer passwordField;
    private FormTextFieldContainer confirmPasswordField;
    private FormTextFieldContainer securityAnswerField;

    public void setupScreenWithData(Screen s)
    {
        // Add the default top padding to the first field when it has none
        if (s.fields != null && !s.fields.isEmpty() && s.fields.get(0).padding != null && s.fields.get(0).padding.top == 0.0f)
        {
            // Only a top padding of exactly 0 is raised, so running setup again on the same Screen
            // does not add it twice. It must happen before super builds the views.
            s.fields.get(0).padding.top += BaseViewController.DEFAULT_TOP_PADDING;
        }

        super.setupScreenWithData(s);

        // The casts assume these four views are FormTextFieldContainer. Absent keys leave null,
        // and the methods below use these fields without a null check.
        oldPasswordField = (FormTextFieldContainer)this.fields.get("old_password");
        passwordField = (FormTextFieldContainer)this.fields.get("password");
        confirmPasswordField = (FormTextFieldContainer)this.fields.get("password_confirmation");
        securityAnswerField = (FormTextFieldContainer)this.fields.get("verification_response");
    }

    public void actionSuccessCompletion(URLResponse resp)
    {
        super.actionSuccessCompletion(resp);
        this.mainAct.navigationController.popScreen(true, false, null);
    }

    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error e)
    {
        super.actionFailureCompletion(e);

        // User needs to POST one of the two
        oldPasswordField.setBypassIsValid(false);
        // After a failure, all four fields validate again on the next submission.
        passwordField.setBypassIsValid(false);
        confirmPasswordField.setBypassIsValid(false);
        securityAnswerField.setBypassIsValid(false);
    }

    public URLRequest buildURLRequest()
    {
        URLRequest u = super.buildURLRequest();

        // Check if we are editing the question screen or the password screen
        if (passwordField.getBypassIsValid())
        {
            // Post the username
            User currentUser = ApiInstance.currentUser;
            if (currentUser != null)
            {
                u.params.put("user_nm", currentUser.getUsername());
            }

            // Drop the password fields
            u.params.remove("old_password");
            u.params.remove("password");
            u.params.remove("password_confirmation");
        }

        return u;
    }

    public String validateFieldCompletion(Field f)
    {
        if (f != null && f.name != null)
        {
            // The bypass flags are set before super validates, so the validation sees them.
            // passwordButton skips the security answer, and questionButton skips the three
            // password fields; each clears what the other one's earlier tap set.
            if (f.name.equals("passwordButton"))
            {
                // User needs to POST one of the two
                securityAnswerField.setBypassIsValid(true);
                oldPasswordField.setBypassIsValid(false);
                passwordField.setBypassIsValid(false);
                confirmPasswordField.setBypassIsValid(false);
            }
            else if (f.name.equals("questionButton"))
            {
                // User needs to POST one of the two
                oldPasswordField.setBypassIsValid(true);
                passwordField.setBypassIsValid(true);
                confirmPasswordField.setBypassIsValid(true);
                securityAnswerField.setBypassIsValid(false);
            }
        }
        return super.validateFieldCompletion(f);
    }
}
