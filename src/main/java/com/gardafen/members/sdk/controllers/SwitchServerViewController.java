package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

/**
 * Server switcher of non-production builds, opened by touches on the logo. It shows the current
 * base URL and stores the entered one as "pref_server", which GardafenAPI reads when it is
 * created, so the switch holds from the app's next start.
 */
public final class SwitchServerViewController extends BaseViewController {

	private static final String SWITCH_BUTTON = "switchButton";

	@Override
	public void setupScreenWithData(Screen screen) {
		// The switcher's screen comes without fields: a text field for the URL and a button. Like a
		// parsed screen it gets an empty background image, and a progress other than 0, which would
		// clear the screens below it and leave nothing to go back to.
		if (screen.fields.isEmpty()) {
			screen.backgroundImage = "";
			screen.progress = 1;
			Field serverField = new Field();
			serverField.type = FormTextFieldContainer.TYPE;
			serverField.name = ApiInstance.PREF_SERVER;
			serverField.title = ApiInstance.activityHelper.getLocalizedString("Server");
			String server = ApiInstance.getPref(ApiInstance.PREF_SERVER, GardafenAPI.tasBaseUrl);
			serverField.text = server == null ? "" : server;
			screen.fields.add(serverField);

			Field switchButton = new Field();
			switchButton.type = CallToActionButton.TYPE;
			switchButton.name = SWITCH_BUTTON;
			switchButton.title = ApiInstance.activityHelper.getLocalizedString("Switch Server");
			screen.footerFields.add(switchButton);
		}

		super.setupScreenWithData(screen);

		Field switchButton = Field.getFieldByName(screen.footerFields, SWITCH_BUTTON);
		if (switchButton != null) {
			switchButton.setOnActionListener(field -> switchServer());
		}
	}

	private void switchServer() {
		View serverView = fields.get(ApiInstance.PREF_SERVER);
		if (!(serverView instanceof FormTextFieldContainer)) {
			return;
		}

		// An empty entry goes back to the server the build names.
		String server = ((FormTextFieldContainer) serverView).getFieldValue();
		if (server == null || server.trim().isEmpty()) {
			ApiInstance.removePref(ApiInstance.PREF_SERVER);
		} else {
			ApiInstance.setPref(ApiInstance.PREF_SERVER, server.trim());
		}

		navigationController.popScreen(true, false, null);
	}
}
