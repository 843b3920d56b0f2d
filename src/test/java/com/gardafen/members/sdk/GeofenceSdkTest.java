package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

        // the host logs the member out: no fence is watched, the next entry is heard by no one
        Gardafen.getInstance(GeofenceTest.app).logout();
        GeofenceTest.waitFor(() -> !GeofenceTest.watchingFences());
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
        GeofenceTest.waitFor(() -> shadowOf(GeofenceTest.app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.PASSIVE_PROVIDER).size() > 0);
        ExampleHost.settle();
        assertFalse(GeofenceTest.watchingFences());
        GeofenceTest.moveTo(39.90, -89.50);
        GeofenceTest.moveTo(39.7784, -89.6722);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GeofenceTest.geofenceServiceStarted());
        assertEquals(1, heard.size());
    }
}
