/*
 * Checks that, with the backend stopped, the app still boots into the login screen it bundles,
 * with its username and password fields, under the blocking screen.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void bundledLoginShowsUnderTheBlockingScreenWhileTheBackendIsUnreachable() throws Exception {
        ExampleHost.startServerAndSdk();
        BackendServer gone = ExampleHost.server;
        gone.stop();                              // the base URL now names a closed port
        // The host helper is set and the activity built only after the stop, so startup meets the
        // closed port.
        ExampleHost.setAppHelper();
        Robolectric.buildActivity(MainActivity.class).setup();
        ExampleHost.settle();

        assertEquals("AuthorizationLogin", ExampleHost.top().screenData.name);
        assertTrue(ExampleHost.top().fields.get("username") instanceof FormTextFieldContainer);
        assertTrue(ExampleHost.top().fields.get("password") instanceof FormTextFieldContainer);
        assertTrue(ExampleHost.blockingScreenShown());
    }
}
