package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.views.FormCellWithSwitch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The location-notifications switch in the account settings stops and starts the campaign's geofences. */
@RunWith(RobolectricTestRunner.class)
public class LocationNotificationsTest {

    @Test
    public void switchingOffClearsTheFencesAndOnRegistersThemAgain() throws Exception {
        new GeofenceTest().deviceWithLocation();
        ExampleHost.startAndLogIn();
        GeofenceTest.waitFor(GeofenceTest::watchingFences);

        ConsultTest.homeButton("HomeCardAccountButton").performClick();
        ExampleHost.settle();
        ExampleHost.top().fields.get("locationNotifications").performClick();
        ExampleHost.settle();
        assertEquals("LocationNotifications", ExampleHost.top().screenData.name);
        FormCellWithSwitch cell = (FormCellWithSwitch) ExampleHost.top().fields.get("locationNotificationsSwitch");
        assertFalse(cell.isChecked());

        cell.performClick();
        ExampleHost.settle();
        assertTrue(ApiInstance.getPref(ApiInstance.PREF_MONITORING_LOCATION_ENABLED, false));
        cell.performClick();
        ExampleHost.settle();
        assertFalse(ApiInstance.getPref(ApiInstance.PREF_MONITORING_LOCATION_ENABLED, false));
        GeofenceTest.waitFor(() -> !GeofenceTest.watchingFences());

        cell.performClick();
        GeofenceTest.waitFor(GeofenceTest::watchingFences);
        assertTrue(ApiInstance.getPref(ApiInstance.PREF_MONITORING_LOCATION_ENABLED, false));
    }
}
