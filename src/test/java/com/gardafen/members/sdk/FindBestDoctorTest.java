package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's findBestDoctor route, as a host calls it: it opens the provider search. */
@RunWith(RobolectricTestRunner.class)
public class FindBestDoctorTest {

    @Test
    public void findBestDoctorOpensTheProviderSearch() throws Exception {
        Gardafen sdk = ExampleSdkHost.sdkLogIn();
        ExampleSdkHost.sdkRoute(sdk::findBestDoctor);
        assertEquals("ConsultationBhNewProvider", ExampleHost.top().screenData.name);
        assertTrue(ExampleHost.texts(ExampleHost.top().rootView).contains("Dr. Ann Lee"));
    }
}
