package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's findBestDoctor route, as a host calls it: it opens the provider search. */
@RunWith(RobolectricTestRunner.class)
public class FindBestDoctorTest {

    @Test
    public void findBestDoctorOpensTheProviderSearch() throws Exception {
        ExampleHost.startServerAndSdk();
        Application app = RuntimeEnvironment.getApplication();
        List<String> results = new ArrayList<>();
        Gardafen.getInstance(app).loginWithToken("sso-test-1001", ExampleSdkHost.recordInto(results));
        for (int i = 0; i < 10 && results.isEmpty(); i++) ExampleHost.settle();
        Gardafen.getInstance(app).findBestDoctor(ExampleSdkHost.recordInto(results));
        ExampleHost.settle();
        assertEquals(List.of("success", "success"), results);

        Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ExampleHost.settle();
        assertEquals("ConsultationBhNewProvider", ExampleHost.top().screenData.name);
        assertTrue(ExampleHost.texts(ExampleHost.top().rootView).contains("Dr. Ann Lee"));
    }
}
