/*
 * Checks how API failures are reported and which headers every call carries. A registration with
 * an unknown token must fail through the listener with the server's code and message. Direct
 * makeApiCall results carry an Error with code and message for an unknown path, a missing
 * credential and a wrong password. After a successful login the credential is saved, and the next
 * request is sent to a throwaway local HTTP server so its API key, device and Authorization
 * headers can be read.
 */
package com.gardafen.members.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.ExampleHost;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.api.GardafenAPI.HTTPMethod;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiErrorsTest {

    /**
     * Formats the second value of a call's result as "code message". It casts, so a successful
     * result would throw ClassCastException instead of comparing.
     */
    static String failure(Object result) {
        Error e = (Error) result;
        return e.code + " " + e.errorString;
    }

    @Test
    public void failuresCarryTheServersCodeAndMessageAndCallsCarryTheKeyAndCredential() throws Exception {
        Context app = ExampleHost.startServerAndSdk();                  // SDK mode, as a host app starts it
        List<String> results = new ArrayList<>();
        Gardafen.getInstance(app).registrationWithToken("sso-unknown", new Gardafen.OnCompleteListener() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onFailure(int code, String errorMessage) {
                results.add(code + " " + errorMessage);
            }
        });
        ExampleHost.settle();
        // The listener receives the server's status and message for the unknown token.
        assertEquals(List.of("404 Member Not Valid"), results);

        GardafenAPI api = ApiInstance.gardafenAPI;
        // The path is given without a leading slash, and the server's message shows it was
        // requested as /no_such_path.
        assertEquals("404 Unknown path: /no_such_path", failure(api.makeApiCall(HTTPMethod.GET, "no_such_path", null, false).second));
        // No credential has been saved yet, so the protected path fails with 401.
        assertEquals("401 Login Expired.", failure(api.makeApiCall(HTTPMethod.GET, "/members_consultations", null, false).second));
        HashMap<String, Object> wrong = new HashMap<>(Map.of("username", "test", "password", "wrong"));
        assertEquals("401 Invalid username and/or password.", failure(api.makeApiCall(HTTPMethod.POST, "screens/authentication/login", wrong, false).second));

        HashMap<String, Object> right = new HashMap<>(Map.of("username", "test", "password", "secret1"));
        JSONObject auth = ((JSONObject) api.makeApiCall(HTTPMethod.POST, "screens/authentication/login", right, false).second)
                .getJSONObject("response_data").getJSONObject("authentication");
        // Saving the authentication object is what makes the next members_consultations call
        // succeed with a JSONArray.
        api.saveCredential(auth);
        assertTrue(api.makeApiCall(HTTPMethod.GET, "/members_consultations", null, false).second instanceof JSONArray);

        List<Headers> seen = new ArrayList<>();
        // Port 0 lets the system pick a free port; the handler records each request's headers.
        HttpServer capture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        capture.createContext("/", ex -> {
            seen.add(ex.getRequestHeaders());
            ex.getResponseHeaders().set("Content-Type", "application/json");
            // The content length of 2 matches the two bytes of "{}".
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        capture.start();
        // A full URL is used as given rather than joined to the configured server.
        api.makeApiCall(HTTPMethod.POST, "http://127.0.0.1:" + capture.getAddress().getPort() + "/echo", null, false);
        capture.stop(0);
        Headers h = seen.get(0);
        assertEquals(ExampleHost.API_KEY, h.getFirst("Gardafen-API-Request-Token"));
        // The device header holds JSON, and the test checks that it marks the call as coming from
        // the SDK on android.
        JSONObject device = new JSONObject(h.getFirst("Mobile-APP-Request"));
        assertEquals("android", device.getString("platform"));
        assertTrue(device.getBoolean("is_sdk"));
        String basic = auth.getString("person_id") + ":" + auth.getString("authentication_token");
        // The list comparison also requires exactly one Authorization header. It is Base64 of
        // "person_id:token"; for example, "7:t" becomes "Nzp0".
        assertEquals(List.of("Basic " + Base64.getEncoder().encodeToString(basic.getBytes())), h.get("Authorization"));
    }
}
