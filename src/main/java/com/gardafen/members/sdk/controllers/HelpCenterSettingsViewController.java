/*
 * Wires the "reportAProblemButton" field to open an options dialog listing email choices from the
 * screen data's "report_a_problem" object. Each choice becomes a radio button whose tap builds a
 * mailto intent from the option's recipient, subject and body, then closes the dialog. An empty
 * recipient falls back to the display email and an empty subject to a localized "Report a
 * Problem". The screen data is read when the button is tapped, not at setup, so the dialog
 * reflects whatever the screen holds at that moment.
 */
package com.gardafen.members.sdk.controllers;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.ClickActionListener;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HelpCenterSettingsViewController extends BaseViewController {

    public static final String NAME = "HelpCenterSettingsViewController";

    @Override
    public void setupScreenWithData(final Screen screendata) {
        super.setupScreenWithData(screendata);

        Field field = Field.getFieldByName(screendata.fields, "reportAProblemButton");
        if (field != null) {
            field.setOnActionListener(new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    // The local screenData below shadows the controller field inside this block.
                    Object o = null;
                    o = screenData.data.containsKey("screen_data") ? screenData.data.get("screen_data") : null;
                    if (o != null && o instanceof JSONObject) {
                        JSONObject screenData = (JSONObject) o;

                        // title and emailOptions
                        JSONObject reportAProblemObj = screenData.optJSONObject("report_a_problem");
                        if (reportAProblemObj != null) {
                            String title = reportAProblemObj.optString("title");
                            JSONArray emailOptions = reportAProblemObj.optJSONArray("email_options");
                            // Without an "email_options" array no dialog is created, so the tap
                            // has no visible effect.
                            if (emailOptions != null) {
                                final Dialog dialog = mainAct.createOptionsDialog();
                                // The title, cancel button and options are filled in after the
                                // dialog is already showing.
                                dialog.show();

                                // title
                                TextView titleView = (TextView) dialog.findViewById(R.id.dialog_title);
                                titleView.setText(title);

                                // cancel button
                                TextView cancelButton = (TextView) dialog.findViewById(R.id.dialog_cancel);
                                // Cancel closes the dialog through mainAct, the same way a chosen
                                // option does.
                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        mainAct.dismissOptionsDialog();
                                    }
                                });

                                RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.dialog_radio_group);
                                // add options
                                for (int i = 0; i < emailOptions.length(); i++) {
                                    final JSONObject option = emailOptions.optJSONObject(i);
                                    // Non-object entries are skipped, so the dialog can have fewer
                                    // buttons than the array has entries.
                                    if (option == null) {
                                        continue;
                                    }
                                    // Each button captures its own option object, so a tap uses
                                    // that entry's recipient, subject and body.
                                    RadioButton button = Misc.createRadioButton(activity);
                                    button.setText(option.optString("title"));
                                    button.setTextColor(mainAct.getResources().getColor(R.color.dialog_button_text));
                                    button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            String recipient = option.optString("recipient");
                                            // For example, an option with only "title" "Billing"
                                            // mails the display email with the localized "Report a
                                            // Problem" subject and an empty body.
                                            final String _recipient = (recipient.isEmpty() ? ApiInstance.activityHelper.getDisplayEmail() : recipient);
                                            String subject = option.optString("subject").isEmpty() ? ApiInstance.activityHelper.getLocalizedString("Report a Problem") :
                                                    option.optString("subject");
                                            final String _subject = subject;
                                            final String _body = option.optString("body");
                                            // ACTION_SENDTO with a mailto URI limits handlers to
                                            // apps that send email, and the chooser lets the user
                                            // pick one of them.
                                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO,Uri.fromParts("mailto", _recipient, null));
                                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, _subject);
                                            emailIntent.putExtra(Intent.EXTRA_TEXT, _body);
                                            mainAct.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                                            // The options dialog closes right after the chooser is
                                            // started, whichever app is then picked.
                                            mainAct.dismissOptionsDialog();
                                        }
                                    });
                                    radioGroup.addView(button);
                                }

                            }
                        }
                    }
                }
            });
        }
    }
}
