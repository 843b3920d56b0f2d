/*
 * Screen controller that hides three views by key after standard setup and pops itself off the
 * navigation stack once a submitted action succeeds. It handles the gotoPhoneSettings selector by
 * opening the system app-details settings page for this app and passes every other selector to the
 * base class.
 */
package com.gardafen.members.sdk.controllers;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;

/** @hide */
@SuppressWarnings({"unused"})
public final class AccountContactPreferencesViewController extends BaseViewController
{
    public static final String NAME = "AccountContactPreferencesViewController";

    public void setupScreenWithData(Screen s)
    {
        super.setupScreenWithData(s);

        View goSettings = this.fields.get("gotoSettingsLabel");
        View notificationLabel = this.fields.get("notificationsLabel");
        View description = this.fields.get("descriptionText");

        // A missing key is skipped; each view that is present is set to GONE, so it also takes no
        // layout space.
        if (goSettings != null) goSettings.setVisibility(View.GONE);
        if (notificationLabel != null) notificationLabel.setVisibility(View.GONE);
        if (description != null) description.setVisibility(View.GONE);
    }

    public void actionSuccessCompletion(URLResponse response)
    {
        super.actionSuccessCompletion(response);
        this.mainAct.navigationController.popScreen(true, false, null);
    }

    public void invokeSelector(String name)
    {
        if (name.equals("gotoPhoneSettings"))
        {
            startGardafenAppDetailsActivity();
        }
        else
        {
            super.invokeSelector(name);
        }
    }

    public void startGardafenAppDetailsActivity()
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI points the settings page at this app's own package.
        intent.setData(Uri.parse("package:" + this.mainAct.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try
        {
            // Any exception from starting the activity, such as no activity handling the intent,
            // is ignored, so the tap then has no effect.
            this.mainAct.startActivityForResult(intent, 0);
        } catch (Exception e)
        {
            // ignored
        }
    }
}
