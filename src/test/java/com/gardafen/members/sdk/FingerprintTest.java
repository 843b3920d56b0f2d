package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Fingerprint unlock: on a device with an enrolled finger, its key in the device's key store. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    @Test
    public void withPinAndFingerprintOnARestartPromptsForTheFingerAndARecognisedOneUnlocks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        ActivityController<MainActivity> first = ExampleHost.startAndLogIn();

        // Home -> Account -> PIN; switching fingerprint sign-in on asks for a new PIN twice
        for (BaseViewController card : ExampleHost.top().childVC) {
            if (card.fields.containsKey("HomeCardAccountButton")) card.fields.get("HomeCardAccountButton").performClick();
        }
        ExampleHost.settle();
        ExampleHost.top().fields.get("pinSettings").performClick();
        ExampleHost.settle();
        ExampleHost.top().fields.get("touchIDSwitch").performClick();
        ExampleHost.settle();
        enterPin("1357");
        enterPin("1357");
        assertTrue(ApiInstance.data.currentUser().getFingerprintSI());

        first.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        ExampleHost.settle();
        MainActivity main = MainActivity.mainActivity;
        assertTrue(main.pinPromptShowing);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Confirm fingerprint to continue", ExampleHost.texts(prompt.findViewById(R.id.fingerprint_description)).trim());

        fingerprints.authenticationSucceeds();
        ExampleHost.settle();
        assertFalse(prompt.isShowing());
        assertFalse(main.pinPromptShowing);
        assertEquals("MyGardafen", ExampleHost.top().screenData.name);
    }

    private static void enterPin(String pin) throws Exception {
        View window = MainActivity.mainActivity.getWindow().getDecorView();
        int[] digits = {R.id.pin_numpad_0, R.id.pin_numpad_1, R.id.pin_numpad_2, R.id.pin_numpad_3, R.id.pin_numpad_4,
                R.id.pin_numpad_5, R.id.pin_numpad_6, R.id.pin_numpad_7, R.id.pin_numpad_8, R.id.pin_numpad_9};
        for (char c : pin.toCharArray()) window.findViewById(digits[c - '0']).performClick();
        ExampleHost.settle();
    }
}
