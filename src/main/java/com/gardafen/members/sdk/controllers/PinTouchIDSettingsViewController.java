/*
 * Drives a settings screen with a PIN switch, a fingerprint switch and a change-PIN button, all
 * kept in step with the current user's PIN and fingerprint flag. setupScreenWithData writes the
 * user's state into the field models before the superclass call, then syncs the fingerprint cell
 * and attaches the listeners. A change to either switch stores an onSuccess/onFailure pair in
 * shared fields and opens a modal "SettingsPinScreen", either to verify the PIN or to set a new
 * one. The shared pinScreenActions delegate runs one of the pair when that screen validates or is
 * cancelled, and each runnable clears both. On resume the fingerprint availability, title and cell
 * are refreshed; on pause any modal is hidden and the PIN switch is resynced.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.PinScreenViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormCellWithSwitch;

public final class PinTouchIDSettingsViewController extends BaseViewController {

	public static final String NAME				= "PinTouchIDSettingsViewController";

	// controls
	private FormCellWithSwitch pinCell;
	private FormCellWithSwitch fingerprintSiCell;
	private CallToActionButton changePinButton;

	/**
	 * Outcome of the PIN screen that a switch change opened. The switch handlers always set both
	 * together and pinScreenActions runs one of them. Every runnable nulls both, so a non-null
	 * onFailure means a switch-started flow has not yet finished.
	 */
	private Runnable onSuccess;
	private Runnable onFailure;
	/**
	 * Taken from Misc.canUseFingerprintSI in setup and again on resume; decides the title and
	 * whether the fingerprint cell is shown.
	 */
	private boolean canUseFingerprintSI;
	/**
	 * The "touchIDSwitch" field definition, or null when the screen has none; each use checks for
	 * null.
	 */
	private Field fingerprintSiField;

	@Override
	public void setupScreenWithData(Screen screen) {
		this.screenData = screen;

		// Both fields must be set before handleFingerprintSIValues, which reads them to choose the
		// title and the switch value.
		fingerprintSiField = Field.getFieldByName(screen.fields, "touchIDSwitch");
		canUseFingerprintSI = Misc.canUseFingerprintSI(activity);

		handleFingerprintSIValues();

		ApiInstance.data.currentUser();
		User user = ApiInstance.currentUser;
		boolean userHasPin = user != null && user.pin != null;

		// update PIN switch value
		Field pinField = Field.getFieldByName(screen.fields, "pinSwitch");
		// The value goes into the field model before the superclass call, so the cell the
		// superclass builds from this screen data starts in the user's actual state.
		if (pinField != null) {
			// A user counts as having a PIN when user.pin is non-null. The "Y"/"N" is also copied
			// into option 0 when the field has options; with none, only text is set.
			String value = userHasPin ? "Y" : "N";
			pinField.text = value;
			if (pinField.options.size() > 0) {
				FieldOption option = pinField.options.get(0);
				option.name = value;
				option.value = value;
			}
		}

		// call superclass
		super.setupScreenWithData(screen);

		// Runs after the superclass call because it needs fingerprintSiField.view; while that view
		// is null it does nothing.
		handleFingerprintSiField();

		// change pin button
		changePinButton = (CallToActionButton) fields.get("changeButton");
		changePinButton.getField().clickActionListener = new ClickActionListener() {
			@Override
			public void onFieldClicked(Field field) {
				//noinspection CodeBlock2Expr
				changePinRequested();
			}
		};

		// With no PIN there is nothing to change; the success runnables that set a PIN show the
		// button again.
		if (!userHasPin) {
			changePinButton.setVisibility(View.GONE);
		}

		// set listener for pin/touch id switch change
		pinCell = (FormCellWithSwitch) fields.get("pinSwitch");
		pinCell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean value) {
				pinSwitchDidChange(value);
			}
		});

		fingerprintSiCell = (FormCellWithSwitch) fields.get("touchIDSwitch");
		if (fingerprintSiCell != null) {
			fingerprintSiCell
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView,
								boolean value) {
							fingerprintSiSwitchDidChange(value);
						}
					});
		}
	}

	/**
	 * Shows the fingerprint cell only when fingerprint SI is usable and checks it to match the
	 * user's flag. The listener is detached during setChecked, so this sync is not taken for a
	 * user toggle that would open a PIN screen.
	 */
	private void handleFingerprintSiField() {
		if (fingerprintSiField != null && fingerprintSiField.view != null) {
			if (canUseFingerprintSI) {
				fingerprintSiField.view.setVisibility(View.VISIBLE);
				if (fingerprintSiField.view instanceof FormCellWithSwitch) {
					FormCellWithSwitch cellSwitch = (FormCellWithSwitch) fingerprintSiField.view;
					CompoundButton.OnCheckedChangeListener listener = cellSwitch.getCheckedChangeListener();
					cellSwitch.setOnCheckedChangeListener(null);
					if (isFingerPrintEnabledForUser()) {
						cellSwitch.setChecked(true);
					} else {
						cellSwitch.setChecked(false);
					}
					cellSwitch.setOnCheckedChangeListener(listener);
				}
			} else {
				fingerprintSiField.view.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * False when there is no current user, so a missing user reads as fingerprint off.
	 */
	private boolean isFingerPrintEnabledForUser() {
		User user = ApiInstance.data.currentUser();
		return user != null && user.getFingerprintSI();
	}

	/**
	 * Sets the screen title and the fingerprint field's "Y"/"N" value in the model only. On resume
	 * the header text is updated separately because the views already exist.
	 */
	private void handleFingerprintSIValues() {

		// title depends on whether fingerprint SI is available
		screenData.title = canUseFingerprintSI ? ApiInstance.activityHelper.getLocalizedString("Fingerprint & Pin") : ApiInstance.activityHelper.getLocalizedString("Pin");

		if (fingerprintSiField != null) {
			fingerprintSiField.title = ApiInstance.activityHelper.getLocalizedString("Use Fingerprint");
			String value;

			if (isFingerPrintEnabledForUser()) {
				value = "Y";
			} else {
				value = "N";
			}

			fingerprintSiField.text = value;
			if (fingerprintSiField.options.size() > 0) {
				FieldOption option = fingerprintSiField.options.get(0);
				option.name = value;
				option.value = value;
			}
		}
	}

	/**
	 * Toggling fingerprint always goes through a PIN screen. The switch only stays in its new
	 * position after validation; cancelling puts it back. While MainActivity.isMainActResumed is
	 * false, the change is ignored.
	 */
	private void fingerprintSiSwitchDidChange(boolean isActive) {
		if (!MainActivity.isMainActResumed) {
			return;
		}

		// Turning off: verify the existing PIN, then save fingerprintSI=false; on cancel the
		// switch goes back to on.
		if (!isActive) {
			onSuccess = new Runnable() {
				@Override
				public void run() {
					// pin verified - keep the switch in its new position
					if (fingerprintSiCell != null) {
						fingerprintSiCell.setChecked(false);
					}

					User user = ApiInstance.data.currentUser();
					if (user != null) {
						user.setFingerprintSI(false);
						user.save();
					}

					onSuccess = null;
					onFailure = null;
				}
			};

			onFailure = new Runnable() {
				@Override
				public void run() {
					// restore switch position to previous state
					if (fingerprintSiCell != null) {
						fingerprintSiCell.setChecked(true);
					}

					onSuccess = null;
					onFailure = null;
				}
			};

			verifyPin();
		} else {
			// Turning on: with a PIN, verify it. Without one, set a new PIN first, since
			// fingerprint is only enabled alongside a PIN.
			boolean userHasPin;

			User user = ApiInstance.data.currentUser();
			if (user != null && user.pin != null) {
				userHasPin = true;
			} else {
				userHasPin = false;
			}

			if (userHasPin) {
				onSuccess = new Runnable() {
					@Override
					public void run() {
						// pin verified - keep the switch in its new position
						if (fingerprintSiCell != null) {
							fingerprintSiCell.setChecked(true);
						}

						User user = ApiInstance.data.currentUser();
						if (user != null) {
							user.setFingerprintSI(true);
							user.save();
						}

						onSuccess = null;
						onFailure = null;
					}
				};

				onFailure = new Runnable() {
					@Override
					public void run() {
						// restore switch position to previous state
						if (fingerprintSiCell != null) {
							fingerprintSiCell.setChecked(false);
						}

						onSuccess = null;
						onFailure = null;
					}
				};

				verifyPin();
			} else {
				// if there is no pin, ask for a new pin to be set first
				onSuccess = new Runnable() {
					@Override
					public void run() {
						// enable finger print and update its state
						if (fingerprintSiCell != null) {
							fingerprintSiCell.setChecked(true);
						}

						User user = ApiInstance.data.currentUser();
						if (user != null) {
							user.setFingerprintSI(true);
							user.save();
						}

						// A PIN now exists, so the PIN switch is checked and the change button is
						// shown as well.
						changePinButton.setVisibility(View.VISIBLE);
						pinCell.setChecked(true);

						onSuccess = null;
						onFailure = null;
					}
				};

				onFailure = new Runnable() {
					@Override
					public void run() {
						// restore switch position to previous state
						if (fingerprintSiCell != null) {
							fingerprintSiCell.setChecked(false);
						}

						onSuccess = null;
						onFailure = null;
					}
				};

				setNewPin();
			}
		}
	}

	/**
	 * Turning the PIN off needs verification. Success clears the PIN, hides the change button and
	 * also turns fingerprint off. Turning it on opens the set-new-PIN screen; cancelling reverts
	 * the switch and the button.
	 */
	private void pinSwitchDidChange(boolean isActive) {
		if (!MainActivity.isMainActResumed) {
			return;
		}

		if (!isActive) {
			onSuccess = new Runnable() {
				@Override
				public void run() {
					pinCell.setChecked(false);
					ApiInstance.data.currentUser();
					if (ApiInstance.currentUser != null) {
						// The cleared PIN is saved through data.saveUser; the fingerprint flag
						// below is saved separately through user.save.
						ApiInstance.currentUser.pin = null;
						ApiInstance.data.saveUser(ApiInstance.currentUser);
					}

					ApiInstance.dataManager.migrateToMemory();
					changePinButton.setVisibility(View.GONE);
					// disable touch identifier
					if (fingerprintSiCell != null) {
						fingerprintSiCell.setChecked(false);
					}

					User user = ApiInstance.data.currentUser();
					if (user != null) {
						user.setFingerprintSI(false);
						user.save();
					}

					onSuccess = null;
					onFailure = null;
				}
			};

			onFailure = new Runnable() {
				@Override
				public void run() {
					pinCell.setChecked(true);

					changePinButton.setVisibility(View.VISIBLE);
					onSuccess = null;
					onFailure = null;
				}
			};

			verifyPin();
		} else {
			onSuccess = new Runnable() {
				@Override
				public void run() {
					pinCell.setChecked(true);

					changePinButton.setVisibility(View.VISIBLE);
					onSuccess = null;
					onFailure = null;
				}
			};

			onFailure = new Runnable() {
				@Override
				public void run() {
					pinCell.setChecked(false);

					changePinButton.setVisibility(View.GONE);

					onSuccess = null;
					onFailure = null;
				}
			};

			setNewPin();
		}
	}

	/**
	 * Resyncs the PIN switch and change button with whether the user has a PIN, but only when no
	 * switch-started flow is pending. When one is pending, its onFailure restores the controls
	 * instead. It does nothing when there is no current user.
	 */
	private void onCancelledByUser() {
		if (onFailure != null) {
			return;
		}

		ApiInstance.data.currentUser();
		if (ApiInstance.currentUser != null) {
			if (ApiInstance.currentUser.pin == null) {
				changePinButton.setVisibility(View.GONE);
				pinCell.setChecked(false);
			} else {
				changePinButton.setVisibility(View.VISIBLE);
				pinCell.setChecked(true);
			}
		}
	}

	/**
	 * Uses its own delegate rather than pinScreenActions, so it never touches onSuccess/onFailure.
	 * On validation it only hides the modal, and cancel and log-out do nothing. It returns quietly
	 * when "SettingsPinScreen" is missing.
	 */
	private void changePinRequested() {

		PinScreenViewController pinVC = new PinScreenViewController();

		pinVC.screenData = ApiInstance.data.getScreenByName("SettingsPinScreen");
		if (pinVC.screenData == null) {
			return;
		}

		pinVC.screenData.delegate = new PinScreenViewController.PinScreenActions() {
			@Override
			public void pinScreenValidatedUser() {
				mainAct.navigationController.hideModalScreen();
			}

			@Override
			public void pinScreenCanceledByUser() {
			}

			@Override
			public void pinScreenLogOutUser() {
			}
		};

		pinVC.isChangingPin = true;

		navigationController.showModalScreen(pinVC, null);

	}

	/**
	 * Opens the PIN screen in verifying mode. If "SettingsPinScreen" is missing, it returns
	 * without running either callback, and they stay set.
	 */
	private void verifyPin() {
		PinScreenViewController pinVC = new PinScreenViewController();
		pinVC.screenData = ApiInstance.data.getScreenByName("SettingsPinScreen");
		if (pinVC.screenData == null) {
			return;
		}

		pinVC.screenData.delegate = pinScreenActions;

		pinVC.isVerifying = true;
		navigationController.showModalScreen(pinVC, null);
	}

	/**
	 * Same as verifyPin but in set-new mode; the outcome arrives through pinScreenActions.
	 */
	private void setNewPin() {
		PinScreenViewController pinVC;

		pinVC = new PinScreenViewController();
		pinVC.screenData = ApiInstance.data.getScreenByName("SettingsPinScreen");
		if (pinVC.screenData == null) {
			return;
		}

		pinVC.screenData.delegate = pinScreenActions;
		pinVC.isSettingNew = true;

		navigationController.showModalScreen(pinVC, null);
	}

	/**
	 * Shared delegate for verifyPin and setNewPin. On a cancel, onCancelledByUser runs first; it
	 * returns early while onFailure is still set, and then onFailure reverts the switch.
	 */
	private PinScreenViewController.PinScreenActions pinScreenActions = new PinScreenViewController.PinScreenActions() {
		@Override
		public void pinScreenValidatedUser() {
			if (onSuccess != null) {
				onSuccess.run();
			}
		}

		@Override
		public void pinScreenLogOutUser() {
		}

		@Override
		public void pinScreenCanceledByUser() {
			onCancelledByUser();
			if (onFailure != null) {
				onFailure.run();
			}
		}
	};

	/**
	 * The fingerprint values are recomputed and the title is pushed into the header directly,
	 * because the views were already built from the old title.
	 */
	@Override
	public void onActivityResumed() {
		super.onActivityResumed();

		canUseFingerprintSI = Misc.canUseFingerprintSI(activity);
		handleFingerprintSIValues();
		TextView header = this.header;
		if (header != null) {
			header.setText(screenData.title);
		}
		handleFingerprintSiField();
	}

	/**
	 * Hides any open PIN modal, then resyncs the PIN controls, which only happens when no
	 * switch-started callbacks are pending.
	 */
	@Override
	public void onActivityPaused() {
		navigationController.hideModalScreen();
		onCancelledByUser();
	}
}
