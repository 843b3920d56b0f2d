/*
 * Logs in, keeps the session's Authorization value, and shows it works against the members API.
 * The test then logs out from account settings through the confirm alert, which must show the
 * login screen, clear the current user and send the logout request. The old value must now be
 * refused, so the session ended on the server too. The login screen's activate button still opens
 * activation.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.api.GardafenAPI;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void confirmedLogoutFromSettingsShowsLoginAndEndsTheSession() throws Exception {
        ExampleHost.startAndLogIn();
        // The session is read before logout, so the same header value can be replayed after it.
        String session = ApiInstance.gardafenAPI.credentials;
        assertEquals(200, memberRequestStatus(session));

        ExampleHost.clickText(ExampleHost.top().rootView, "Settings");
        ExampleHost.settle();
        assertEquals("AccountSettings", ExampleHost.top().screenData.name);
        ExampleHost.top().fields.get("logOut").performClick();
        ExampleHost.settle();
        ExampleHost.clickText(MainActivity.mainActivity.alertViewInnerContainer, "Log out");
        ExampleHost.settle();

        assertEquals("AuthorizationLogin", ExampleHost.top().screenData.name);
        assertNull(ApiInstance.data.currentUser());
        assertTrue(Files.readString(ExampleHost.serverLog).contains("DELETE /authentication/logout -> 200"));
        // A 401 for the saved header shows the server dropped the session, not only the client.
        assertEquals(401, memberRequestStatus(session));

        ExampleHost.top().fields.get("activateButton").performClick();
        ExampleHost.settle();
        assertEquals("ActivationCallType", ExampleHost.top().screenData.name);
    }

    /** The status of a member request sent with the given Authorization header. */
    private static int memberRequestStatus(String authorization) throws Exception {
        // memberRequestStatus goes around the SDK with a plain HttpURLConnection; getResponseCode
        // sends the GET and returns 4xx codes without throwing, so 401 comes back as a value.
        HttpURLConnection request = (HttpURLConnection) new URL(GardafenAPI.tasBaseUrl + "/members_consultations").openConnection();
        request.setRequestProperty("Authorization", authorization);
        return request.getResponseCode();
    }
}
