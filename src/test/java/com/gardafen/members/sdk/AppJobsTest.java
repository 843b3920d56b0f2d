/*
 * Drives the app-level jobs on a logged-in member. Time is moved with Robolectric's main looper
 * and its alarm manager. Push messages go straight into processPushMessage, and deep links arrive
 * through the activity controller's newIntent. requestConsult posts a consult through the same API
 * object the app uses and returns the id the backend assigned.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import java.time.Duration;
import java.util.HashMap;
import javax.net.ssl.SSLPeerUnverifiedException;
import okhttp3.OkHttpClient;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The app-level jobs: inactivity lock, push messages, deep links and the SSL-pin screen ({@link SdkJobsTest}: the SDK's). */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    private static String alertTexts() {
        // Joins the texts of the alert view in the layout ExampleHost.texts produces. Tests use
        // the result both as the value they check and as the failure message.
        return ExampleHost.texts(MainActivity.mainActivity.findViewById(R.id.alert_view));
    }

    /** A finger lifted anywhere on the screen, as the member's tap ends. */
    private static void tap() {
        // Both the down time and the event time are the current uptime. The event goes to the
        // activity's dispatchTouchEvent and not to any view.
        long now = SystemClock.uptimeMillis();
        MainActivity.mainActivity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** A consult the member requested, as the request form posts it; returns its id. */
    static int requestConsult() {
        HashMap<String, Object> request = new HashMap<>();
        request.put("reason", "Sore throat");
        // makeApiCall returns a pair whose second element is the parsed response. The id is read
        // from screens[0].hiddenFields.consult_id.
        Pair<Boolean, Object> requested = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/request_consult/new", request, false);
        try {
            return ((JSONObject) requested.second).getJSONArray("screens").getJSONObject(0).getJSONObject("hiddenFields").getInt("consult_id");
        } catch (Exception e) {
            // A missing key or a response that is not an object becomes an AssertionError that
            // carries the response text, so the failure shows what the server answered.
            throw new AssertionError(requested.second.toString(), e);
        }
    }

    @Test
    public void inactivityWarnsThenLogsOutAndLocksOnTheNextStart() throws Exception {
        // Auto-scheduling makes alarms set during the test fire as the looper's clock is moved on.
        ShadowAlarmManager.setAutoSchedule(true);
        ApiInstance.videoConsultRunning = false; // statics outlive a test: no call from an earlier one in this JVM
        ActivityController<MainActivity> activity = ExampleHost.startAndLogIn();
        assertEquals("MyGardafen", ExampleHost.top().screenData.name);

        // 14 idle minutes bring up the are-you-still-there warning. One more minute, 15 in all,
        // logs the member out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        ExampleHost.settle();
        assertTrue(alertTexts(), alertTexts().contains("Hi! Are you still there?"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        ExampleHost.settle();
        assertTrue(alertTexts(), alertTexts().contains("You were logged out due to inactivity"));
        assertEquals("AuthorizationLogin", ExampleHost.top().screenData.name);
        assertNull(ApiInstance.data.currentUser());

        // logged in again, the member leaves the app and opens it after the lockout time
        ExampleHost.clickText(MainActivity.mainActivity.findViewById(R.id.alert_view), "Continue");
        ExampleHost.settle();
        ExampleHost.logIn("test", "secret1");
        // A tap after login counts as activity. Pausing and stopping then store a lockout time
        // more than 14 minutes ahead of the wall clock.
        tap();
        activity.pause().stop();
        long lockout = ApiInstance.getPref(ApiInstance.PREF_APP_LOCKOUT, -1L);
        assertTrue(lockout > System.currentTimeMillis() + Duration.ofMinutes(14).toMillis());
        // the app's own code reads the wall clock, which Robolectric doesn't move: the lockout time passes
        ApiInstance.setPref(ApiInstance.PREF_APP_LOCKOUT, System.currentTimeMillis() - 1);
        activity.restart().resume();
        ExampleHost.settle();
        assertEquals("AuthorizationLogin", ExampleHost.top().screenData.name);
        assertNull(ApiInstance.data.currentUser());
    }

    @Test
    public void pinnedCertificateMismatchShowsTheInvalidSslPinScreen() throws Exception {
        ExampleHost.startAndLogIn();
        // OkHttp's CertificatePinner reports a mismatch as SSLPeerUnverifiedException
        java.lang.reflect.Field client = GardafenAPI.class.getDeclaredField("client");
        client.setAccessible(true);
        OkHttpClient plain = ApiInstance.gardafenAPI.getClient();
        client.set(ApiInstance.gardafenAPI, plain.newBuilder().addInterceptor(chain -> {
            throw new SSLPeerUnverifiedException("Certificate pinning failure!");
        }).build());
        try {
            // The call must return without throwing, since nothing catches it here. The blocking
            // screen it triggers appears once the looper settles.
            ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/dashboard", null, false);
        } finally {
            client.set(ApiInstance.gardafenAPI, plain);
        }
        ExampleHost.settle();

        View placeholder = MainActivity.mainActivity.findViewById(R.id.gardafen_blocking_screen_placeholder);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertTrue(ExampleHost.texts(placeholder), ExampleHost.texts(placeholder).contains("The connection to the server could not be verified."));
    }

    @Test
    public void pushOfEachKindEndsOnItsScreen() throws Exception {
        ExampleHost.startAndLogIn();
        Application app = RuntimeEnvironment.getApplication();
        // Camera and microphone are granted up front so that the one-click video push at the end
        // can open the video room.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        // an alert
        MainActivity.mainActivity.processPushMessage("Your visit summary is ready.", new JSONObject("{'action':'pushAlert','push_notification_id':7}"));
        ExampleHost.settle();
        assertEquals("  Your visit summary is ready.\n  CLOSE\n", alertTexts());
        ExampleHost.clickText(MainActivity.mainActivity.findViewById(R.id.alert_view), "Close");
        ExampleHost.settle();

        // an alert whose Continue opens the pushed link
        MainActivity.mainActivity.processPushMessage("Your visits were updated.",
                new JSONObject("{'action':'url','should_show_alert':'1','mobile_url':'screens/sdk/appointment_list'}"));
        ExampleHost.settle();
        ExampleHost.clickText(MainActivity.mainActivity.findViewById(R.id.alert_view), "Continue");
        ExampleHost.settle();
        assertEquals("ConsultationList", ExampleHost.top().screenData.name);

        // a password link logs the member out and asks for the new password
        MainActivity.mainActivity.processPushMessage("Reset your password.",
                new JSONObject("{'action':'url','mobile_url':'screens/authentication/forgot_password_token','token':'reset-test-1001'}"));
        ExampleHost.settle();
        assertNull(ApiInstance.data.currentUser());
        assertEquals("AuthorizationNewPassword", ExampleHost.top().screenData.name);

        // a retail conversion link opens the registration start
        MainActivity.mainActivity.processPushMessage("Get your own membership.",
                new JSONObject("{'action':'url','mobile_url':'screens/retail_registration/type_selection'}"));
        ExampleHost.settle();
        assertEquals("ActivationCallType", ExampleHost.top().screenData.name);

        // the one-click video visit opens the room of the member's open visit
        MainActivity.mainActivity.logOutUser(false);
        ExampleHost.settle();
        ExampleHost.logIn("test", "secret1");
        int consultId = requestConsult();
        MainActivity.mainActivity.processPushMessage("Your provider is ready.",
                new JSONObject("{'action':'url','should_show_alert':'1','mobile_url':'screens/one_click_video','token':'one-click-1'}"));
        ExampleHost.settle();
        assertEquals(consultId, MainActivity.mainActivity.videoRoomViewController.consultId);
        assertEquals("VideoConsultRoom", MainActivity.mainActivity.videoRoomViewController.screenData.name);
    }

    @Test
    public void forgotPasswordLinkSetsTheNewPasswordThatLogsIn() throws Exception {
        ActivityController<MainActivity> activity = ExampleHost.startAndLogIn();
        // The link arrives through newIntent on the running activity while a member is logged in.
        // Its path and token open the new password screen.
        activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://members.example/screens/authentication/forgot_password_token?token=reset-test-1001")));
        ExampleHost.settle();
        assertEquals("AuthorizationNewPassword", ExampleHost.top().screenData.name);

        ((FormTextFieldContainer) ExampleHost.top().fields.get("password")).setTextValue("secret9");
        ((FormTextFieldContainer) ExampleHost.top().fields.get("password_confirmation")).setTextValue("secret9");
        ExampleHost.top().fields.get("saveButton").performClick();
        ExampleHost.settle();
        // Saving returns to the login screen and not to home, so the login below with secret9
        // proves the stored password changed.
        assertEquals("AuthorizationLogin", ExampleHost.top().screenData.name);
        ExampleHost.logIn("test", "secret9");
        assertEquals("MyGardafen", ExampleHost.top().screenData.name);
    }
}
