package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example SDK host: a host app that embeds the SDK calls its facade. It signs the member in
 * with the host's SSO token and opens the dashboard; the SDK starts MainActivity, which Robolectric
 * then runs, and the shown screen is printed.
 * <p>
 * {@code mvn -B test -Dtest=ExampleSdkHost}
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleSdkHost {

    /** A listener that records how the SDK call ended. */
    static Gardafen.OnCompleteListener recordInto(List<String> results) {
        return new Gardafen.OnCompleteListener() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onFailure(int code, String errorMessage) {
                results.add("failure " + code + " " + errorMessage);
            }
        };
    }

    /** The SDK host's member, logged in with the host's token. */
    static Gardafen sdkLogIn() throws Exception {
        ExampleHost.startServerAndSdk();
        Gardafen sdk = Gardafen.getInstance(RuntimeEnvironment.getApplication());
        List<String> results = new ArrayList<>();
        sdk.loginWithToken("sso-test-1001", recordInto(results));
        for (int i = 0; i < 10 && results.isEmpty(); i++) ExampleHost.settle();
        assertEquals(List.of("success"), results);
        return sdk;
    }

    /** Runs an SDK route and shows the screen it opens, as the host's activity would. */
    static void sdkRoute(Function<Gardafen.OnCompleteListener, TDTask> route) throws Exception {
        List<String> results = new ArrayList<>();
        route.apply(recordInto(results));
        ExampleHost.settle();
        assertEquals(List.of("success"), results);
        Robolectric.buildActivity(MainActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        ExampleHost.settle();
    }

    @Test
    public void sdk() throws Exception {
        ExampleHost.startServerAndSdk();
        Application app = RuntimeEnvironment.getApplication();
        List<String> results = new ArrayList<>();

        Gardafen.getInstance(app).loginWithToken("sso-test-1001", recordInto(results));
        ExampleHost.settle();
        Gardafen.getInstance(app).dashboard(recordInto(results));
        ExampleHost.settle();
        assertEquals(List.of("success", "success"), results);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, started).setup();
        ExampleHost.settle();
        System.out.print(ExampleHost.describe());
        assertEquals("MyGardafen", ExampleHost.top().screenData.name);
    }
}
