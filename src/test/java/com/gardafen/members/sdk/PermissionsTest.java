package com.gardafen.members.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    @Test
    public void onboardingWaitsOnADeniedLocationPermissionAndMovesOnWhenItIsGranted() throws Exception {
        ExampleHost.startServerAndSdk();
        ExampleHost.setAppHelper();
        Robolectric.buildActivity(MainActivity.class).setup();
        ExampleHost.settle();
        ActivationTest.openAccountForm();
        ActivationTest.type("first_name", "New");
        ActivationTest.type("last_name", "Member");
        ActivationTest.type("username", "newmember");
        ActivationTest.type("password", "Fresh-start1");
        ActivationTest.type("password_confirmation", "Fresh-start1");
        ActivationTest.readAndAcceptTerms();
        ExampleHost.top().fields.get("signUpButton").performClick();
        ExampleHost.settle();
        assertEquals("ActivationPermissions", ExampleHost.top().screenData.name);
        assertTrue(MainActivity.mainActivity.isUserOnboarding());

        ExampleHost.top().fields.get("requestServicesButton").performClick();
        ExampleHost.settle();
        ShadowActivity.PermissionsRequest asked = shadowOf(MainActivity.mainActivity).getLastRequestedPermission();
        assertEquals(12345, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        MainActivity.mainActivity.onRequestPermissionsResult(12345, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ExampleHost.settle();
        assertEquals("ActivationPermissions", ExampleHost.top().screenData.name);

        ActivationTest.allowLocation();
        assertEquals("MyGardafen", ExampleHost.top().screenData.name);
        assertFalse(MainActivity.mainActivity.isUserOnboarding());
    }
}
