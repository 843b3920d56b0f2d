/*
 * Checks that fingerprint sign-in, switched on from the PIN settings, survives an activity
 * restart. The new MainActivity shows the fingerprint prompt, and a recognised finger closes it
 * and lands on the home screen. The sensor is Robolectric's fingerprint shadow, set up before the
 * app starts, and the PIN steps come from PinTest.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.hardware.fingerprint.FingerprintManager;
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
        // Shadow.extract reaches Robolectric's fake fingerprint service, so the test decides that
        // hardware is present and one finger is enrolled.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        ActivityController<MainActivity> first = ExampleHost.startAndLogIn();

        // Home -> Account -> PIN; switching fingerprint sign-in on asks for a new PIN twice
        PinTest.openPinSettings();
        ExampleHost.top().fields.get("touchIDSwitch").performClick();
        ExampleHost.settle();
        PinTest.enterPin("1357");
        PinTest.enterPin("1357");
        assertTrue(ApiInstance.data.currentUser().getFingerprintSI());

        // Destroying the first activity and building a fresh one stands for a restart; the new
        // MainActivity is reached through its static mainActivity field.
        first.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        ExampleHost.settle();
        MainActivity main = MainActivity.mainActivity;
        assertTrue(main.pinPromptShowing);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Confirm fingerprint to continue", ExampleHost.texts(prompt.findViewById(R.id.fingerprint_description)).trim());

        // authenticationSucceeds makes the shadow report a recognised finger to the callback the
        // prompt registered; settling lets the dialog close.
        fingerprints.authenticationSucceeds();
        ExampleHost.settle();
        assertFalse(prompt.isShowing());
        assertFalse(main.pinPromptShowing);
        assertEquals("MyGardafen", ExampleHost.top().screenData.name);
    }
}
