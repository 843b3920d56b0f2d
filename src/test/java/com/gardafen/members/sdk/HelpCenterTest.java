package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.RadioGroup;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** SDK mode, so a class (and JVM) of its own: the SDK keeps the app mode's login state in statics. */
@RunWith(RobolectricTestRunner.class)
public class HelpCenterTest {

    @Test
    public void sdkAccountSettingsRouteOpensTheHelpCenterWithTheBrandsAddressAndNumber() throws Exception {
        ExampleHost.startServerAndSdk();
        Application app = RuntimeEnvironment.getApplication();
        List<String> results = new ArrayList<>();
        Gardafen.getInstance(app).loginWithToken("sso-test-1001", ExampleSdkHost.recordInto(results));
        for (int i = 0; i < 10 && results.isEmpty(); i++) ExampleHost.settle();
        Gardafen.getInstance(app).accountSettings(ExampleSdkHost.recordInto(results));
        ExampleHost.settle();
        assertEquals(List.of("success", "success"), results);
        // token_login's reply gives the brand's name, number and address (S1)
        assertEquals("Gardafen", Gardafen.getDisplayBrand());
        assertEquals("(800) 555-0134", Gardafen.getDisplayPhone());
        assertEquals("support@gardafen.example", Gardafen.getDisplayEmail());
        Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ExampleHost.settle();
        assertEquals("AccountSettings", AccountTest.top().screenData.name);

        AccountTest.tap("help");
        assertEquals("HelpCenterSettings", AccountTest.top().screenData.name);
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
