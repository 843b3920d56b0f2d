/*
 * Checks the location-notifications switch: GeofenceTest sets up a device with location, login
 * starts watching the campaign's fences, and openSwitch walks home, account and location
 * notifications to reach the switch. Switching it off stores false under
 * PREF_MONITORING_LOCATION_ENABLED and stops watching. That setting outlives logout and a fresh
 * login, which fetches campaigns again but registers no fences. Switching it on again registers
 * them and stores true. GeofenceTest.waitFor polls, since fences are registered and cleared
 * asynchronously.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.views.FormCellWithSwitch;
import java.nio.file.Files;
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

        FormCellWithSwitch cell = openSwitch();
        assertTrue(cell.isChecked());

        cell.performClick();
        ExampleHost.settle();
        // The default passed is true, so this passes only if false was actually stored.
        assertFalse(ApiInstance.getPref(ApiInstance.PREF_MONITORING_LOCATION_ENABLED, true));
        GeofenceTest.waitFor(() -> !GeofenceTest.watchingFences());

        // switched off, the next login leaves them off
        MainActivity.mainActivity.showLogoutAlertView();
        ExampleHost.clickText(MainActivity.mainActivity.alertViewInnerContainer, "Log out");
        ExampleHost.settle();
        ExampleHost.logIn("test", "secret1");
        // (?s) lets the dot match line breaks, so the pattern requires two POST /campaigns lines
        // anywhere in the log, one per login.
        assertTrue(Files.readString(ExampleHost.serverLog).matches("(?s).*POST /campaigns.*POST /campaigns.*"));
        assertFalse(GeofenceTest.watchingFences());
        cell = openSwitch();
        assertFalse(cell.isChecked());

        // No settle here; waitFor polls until the fences are watched.
        cell.performClick();
        GeofenceTest.waitFor(GeofenceTest::watchingFences);
        // The default is now false, so true must have been stored.
        assertTrue(ApiInstance.getPref(ApiInstance.PREF_MONITORING_LOCATION_ENABLED, false));
    }

    /** Home -> Account -> Location notifications: its switch. */
    private static FormCellWithSwitch openSwitch() throws Exception {
        ConsultTest.homeButton("HomeCardAccountButton").performClick();
        ExampleHost.settle();
        ExampleHost.top().fields.get("locationNotifications").performClick();
        ExampleHost.settle();
        assertEquals("LocationNotifications", ExampleHost.top().screenData.name);
        return (FormCellWithSwitch) ExampleHost.top().fields.get("locationNotificationsSwitch");
    }
}
