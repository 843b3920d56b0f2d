package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Geofence campaigns in SDK mode: the SSO login brings the member's campaigns, their fences are
 * registered with the device, and walking into one is told to the host's geofence listener and
 * broadcast in the app's package; the host's logout clears them, and the next member, who has none,
 * watches none of them.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceSdkTest {

    @Before
    public void deviceWithLocation() {
        new GeofenceTest().deviceWithLocation();
    }

    @Test
    public void sdkLoginRegistersTheFencesTheHostsListenerHearsEnteringOneAndLogoutClearsThem() throws Exception {
        ExampleHost.startServerAndSdk();
        List<HashMap> heard = new ArrayList<>();
        Gardafen.getInstance(GeofenceTest.app).setOnGeofenceEventListener(heard::add);
        List<String> results = new ArrayList<>();
        Gardafen.getInstance(GeofenceTest.app).loginWithToken("sso-test-1001", ExampleSdkHost.recordInto(results));
        ExampleHost.settle();
        GeofenceTest.waitFor(GeofenceTest::watchingFences);

        GeofenceTest.moveTo(39.7784, -89.6722); // Lakeside Drugs, in the campaign's radius
        GeofenceTest.geofenceEvent();
        assertEquals(1, heard.size());
        assertEquals("Flu shots at Lakeside Drugs", ((Map) heard.get(0).get("notification")).get("title"));
        assertEquals("springfield-flu-shots", ((Map) heard.get(0).get("campaign")).get("name"));
        assertTrue(shadowOf(GeofenceTest.app).getBroadcastIntents().stream().anyMatch(i -> "gardafen.intent.action.GEOFENCE_EVENT".equals(i.getAction())));

        // the device reports its location (a quarter of an hour on) and the host logs the member out
        // while the handler's work on that location still waits behind other work: done after the
        // clearing, it registers nothing; no fence is watched and the next entry is heard by no one
        Handler handler = new Handler(ApiInstance.activityHelper.geofenceHandler.getLooper());
        CountDownLatch first = new CountDownLatch(1), second = new CountDownLatch(1), secondReached = new CountDownLatch(1);
        handler.post(() -> await(first));
        Location later = new Location(LocationManager.GPS_PROVIDER);
        later.setLatitude(39.90);
        later.setLongitude(-89.50);
        later.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(15));
        shadowOf(GeofenceTest.app.getSystemService(LocationManager.class)).simulateLocation(later);
        handler.post(() -> {
            secondReached.countDown();
            await(second);
        });
        first.countDown();
        secondReached.await();
        Gardafen.getInstance(GeofenceTest.app).logout();
        GeofenceTest.waitFor(() -> locationRequests() == 0);
        second.countDown();
        shadowOf(handler.getLooper()).idle();
        assertEquals(0, locationRequests());
        GeofenceTest.moveTo(39.90, -89.50);
        GeofenceTest.moveTo(39.7784, -89.6722);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GeofenceTest.geofenceServiceStarted());

        // the next member, who has no campaigns, signs in: the last member's fences are not watched again
        Gardafen.getInstance(GeofenceTest.app).registrationWithToken("sso-new-1002", ExampleSdkHost.recordInto(results));
        ExampleHost.settle();
        Gardafen.getInstance(GeofenceTest.app).loginWithToken("sso-new-1002", ExampleSdkHost.recordInto(results));
        ExampleHost.settle();
        assertEquals(List.of("success", "success", "success"), results);
        // the handler follows the location again once the new member's campaigns reply is handled
        GeofenceTest.waitFor(() -> locationRequests() > 0);
        ExampleHost.settle();
        assertFalse(GeofenceTest.watchingFences());
        GeofenceTest.moveTo(39.90, -89.50);
        GeofenceTest.moveTo(39.7784, -89.6722);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GeofenceTest.geofenceServiceStarted());
        assertEquals(1, heard.size());
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The device's location requests for the app: the handler's updates and its watched fences. */
    private static int locationRequests() {
        return shadowOf(GeofenceTest.app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.PASSIVE_PROVIDER).size();
    }
}
