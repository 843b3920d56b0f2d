package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.gardafen.members.AppMainActivity;
import com.gardafen.members.sdk.utils.geofence.GeofenceTransitionsIntentService;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Geofence campaigns in app mode: the member's campaigns come with the login, their fences are
 * registered with the device, walking into one gives the campaign's notification, and logging out
 * clears them. The device's location is set through Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    static Application app;

    /** The device, with location granted, some 15 km from the campaign's pharmacies. */
    @Before
    public void deviceWithLocation() {
        // the campaign's action opens the visit request, whose dropdowns need Android's own spinner selection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        moveTo(39.90, -89.50);
    }

    @Test
    public void loginRegistersTheCampaignFencesEnteringOneNotifiesAndLogoutClearsThem() throws Exception {
        ActivityController<MainActivity> main = ExampleHost.startAndLogIn();
        waitFor(GeofenceTest::watchingFences);
        main.pause();

        moveTo(39.8017, -89.6436); // Main Street Pharmacy
        geofenceEvent();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Flu shots at Main Street Pharmacy", notification.extras.getString(Notification.EXTRA_TITLE));

        // tapping it opens the host's launcher, which hands it to MainActivity: the campaign's action runs
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppMainActivity.class.getName(), tap.getComponent().getClassName());
        ActivityController<AppMainActivity> launcher = Robolectric.buildActivity(AppMainActivity.class, tap).setup();
        main.newIntent(shadowOf(launcher.get()).getNextStartedActivity()).resume();
        ExampleHost.settle();
        assertEquals("ConsultSearch", ExampleHost.top().screenData.name);

        MainActivity.mainActivity.showLogoutAlertView();
        ExampleHost.clickText(MainActivity.mainActivity.alertViewInnerContainer, "Log out");
        ExampleHost.settle();
        waitFor(() -> !watchingFences());
        moveTo(39.90, -89.50);
        moveTo(39.8017, -89.6436);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(geofenceServiceStarted());
    }

    static void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** Whether the device follows the location for the app: its geofences and the handler's updates. */
    static boolean watchingFences() {
        return shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.PASSIVE_PROVIDER).size() == 2;
    }

    static boolean geofenceServiceStarted() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(GeofenceTransitionsIntentService.class.getName())) return true;
        }
        return false;
    }

    /** The device runs the service that the fence's transition started. */
    static void geofenceEvent() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(GeofenceTransitionsIntentService.class.getName()));
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, started).create().handleIntent();
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
