/*
 * Checks that a route called with the token of an unregistered member signs in, registers that
 * member once, and opens the route's screen. A second route with the same token must not register
 * again. A registration that goes straight to the message center must open that screen and
 * subscribe the member's inbox channel. The server log that ExampleHost writes is the evidence for
 * which requests were made. Each SDK call returns through a listener that records into one shared
 * results list, so the list's size shows how many calls have completed.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkRegistrationTest {

    @Test
    public void routeWithTheTokenOfAnUnregisteredMemberRegistersOnceAndLaterRoutesDoNot() throws Exception {
        // Starts the backend and the SDK in host mode; no login happens beforehand.
        ExampleHost.startServerAndSdk();
        Application app = RuntimeEnvironment.getApplication();
        Gardafen sdk = Gardafen.getInstance(app);
        List<String> results = new ArrayList<>();

        // no loginWithToken before: the route signs in with the token, finds the member unregistered and registers
        sdk.callRoute(Gardafen.TDRoute.TDRouteDashboard, "sso-new-1002", ExampleSdkHost.recordInto(results));
        // the token login's reply reaches the listener on the main looper, and the registration follows from there
        for (int i = 0; i < 5 && results.isEmpty(); i++) ExampleHost.settle();
        assertEquals(List.of("success"), results);
        assertTrue(Gardafen.isLoggedIn());
        // The first name comes from the newly registered member's data.
        assertEquals("New", ApiInstance.currentUser.getFirstName());
        Intent started = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(MainActivity.class, started).setup();
        ExampleHost.settle();
        // The dashboard route opens the MyGardafen screen once the queued activity is built.
        assertEquals("MyGardafen", ExampleHost.top().screenData.name);

        sdk.callRoute(Gardafen.TDRoute.TDRouteAccountSettings, "sso-new-1002", ExampleSdkHost.recordInto(results));
        // The loop waits for the second result, since results already holds the first one.
        for (int i = 0; i < 5 && results.size() < 2; i++) ExampleHost.settle();
        assertEquals(List.of("success", "success"), results);
        String log = Files.readString(ExampleHost.serverLog);
        // Counting split pieces minus one gives the number of occurrences. For example, one
        // registration request splits the log into 2 pieces, giving 1.
        assertEquals(1, log.split("/screens/sdk/registration").length - 1);
        // The second route fetched its own screen, so it went through without registering again.
        assertTrue(log.contains("POST /screens/account_settings -> 200"));

        // registration straight into the messages: the new member's inbox is let in on the member's live channel
        sdk.registrationWithToken("sso-new-1002", Gardafen.TDRoute.TDRouteMessageCenter, ExampleSdkHost.recordInto(results));
        // Waits for the third result before building the activity that the registration queued.
        for (int i = 0; i < 5 && results.size() < 3; i++) ExampleHost.settle();
        Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ExampleHost.settle();
        assertEquals("MessageCenter", ExampleHost.top().screenData.name);
        // The log line for the member's channel shows the inbox subscription was requested.
        assertTrue(Files.readString(ExampleHost.serverLog).contains("/member-2003/0 -> 200"));
    }
}
