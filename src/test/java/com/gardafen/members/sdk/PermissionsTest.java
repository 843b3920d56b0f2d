/*
 * Walks a new member from the filled account form through sign-up to the permissions screen. It
 * passes through location services being off, the fine-location permission being denied and then
 * granted, and ends onboarding at home. Location state and permission results are set with
 * Robolectric shadows and fed back by calling the activity's result callbacks directly, since no
 * settings screen or permission dialog really runs.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    @Test
    public void onboardingTurnsLocationOnThenWaitsOnADeniedPermissionAndEndsAtHomeWhenItIsGranted() throws Exception {
        ActivationTest.startAtFilledAccountForm();
        ActivationTest.readAndAcceptTerms();
        ExampleHost.top().fields.get("signUpButton").performClick();
        ExampleHost.settle();
        assertEquals("ActivationPermissions", ExampleHost.top().screenData.name);
        assertTrue(MainActivity.mainActivity.isUserOnboarding());

        // location off: Allow asks to turn it on; the member does in the settings that open
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With location services off, Allow must open the location settings and ask for no
        // permission yet, as the null last-requested permission checks.
        shadowOf(location).setLocationEnabled(false);
        ExampleHost.top().fields.get("requestServicesButton").performClick();
        ExampleHost.settle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(MainActivity.mainActivity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(MainActivity.mainActivity).getLastRequestedPermission());
        shadowOf(location).setLocationEnabled(true);
        // Location is turned on, and RESULT_OK is handed back as the settings screen would return
        // it; only then must the activity request the permission.
        MainActivity.mainActivity.onActivityResult(357418, Activity.RESULT_OK, null);
        ExampleHost.settle();

        // then the permission: denied, the screen waits; granted in the settings, Allow ends onboarding at home
        ShadowActivity.PermissionsRequest asked = shadowOf(MainActivity.mainActivity).getLastRequestedPermission();
        assertEquals(12345, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        // The denial is answered with the same request code the activity used; the member must
        // stay on the permissions screen.
        MainActivity.mainActivity.onRequestPermissionsResult(12345, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ExampleHost.settle();
        assertEquals("ActivationPermissions", ExampleHost.top().screenData.name);

        // The permission is granted directly, as in the system settings, so the next Allow finds
        // it held and onboarding can finish.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ExampleHost.top().fields.get("requestServicesButton").performClick();
        ActivationTest.allSetMovesOn();
        assertEquals("MyGardafen", ExampleHost.top().screenData.name);
        assertFalse(MainActivity.mainActivity.isUserOnboarding());
    }
}
