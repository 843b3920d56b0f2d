package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** SDK mode, so a class (and JVM) of its own: the SDK keeps the app mode's login state in statics. */
@RunWith(RobolectricTestRunner.class)
public class HelpCenterTest {

    @Test
    public void sdkAccountSettingsRouteOpensTheHelpCenterWithTheBrandsAddressAndNumber() throws Exception {
        Gardafen sdk = ExampleSdkHost.sdkLogIn();
        ExampleSdkHost.sdkRoute(sdk::accountSettings);
        // token_login's reply gives the brand's name, number and address (S1); the email and the call below use the last two
        assertEquals("Gardafen", Gardafen.getDisplayBrand());
        assertEquals("AccountSettings", ExampleHost.top().screenData.name);

        AccountTest.tap("help");
        assertEquals("HelpCenterSettings", ExampleHost.top().screenData.name);
        AccountTest.tap("reportAProblemButton");
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_radio_group)).getChildAt(0).performClick();
        Intent chooser = shadowOf(MainActivity.mainActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("support@gardafen.example", email.getData().getSchemeSpecificPart());
        assertEquals("App problem", email.getStringExtra(Intent.EXTRA_SUBJECT));

        AccountTest.tap("callSupport");
        Intent dial = shadowOf(MainActivity.mainActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:8005550134", dial.getData().toString());
    }
}
