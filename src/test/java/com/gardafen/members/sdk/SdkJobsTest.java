/*
 * Drives SDK calls the way a host app makes them under Robolectric. One test starts a video visit
 * and follows the waiting room to a cancelled-visit alert. The other calls a route after the
 * server has ended the session. The SDK only queues activity and service intents, so each test
 * builds them from Robolectric's started-intent queues. After every step, ExampleHost.settle runs
 * so that posted work finishes before the assertions.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK-level jobs as a host calls them: the waiting room's status alert after startVideo, and a route call's errors. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {

    @Test
    public void sdkVideoWaitingRoomShowsTheCancelledVisitAlert() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // startVideoVisit signs in, requests a consult and calls startVideo. The MainActivity
        // intent that startVideo queued is built on the next line.
        int consultId = VideoVisitTest.startVideoVisit(app, new ArrayList<>());
        Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ExampleHost.settle();
        assertEquals(consultId, MainActivity.mainActivity.videoRoomViewController.consultId);
        // Without a camera frame the room stays loading. Feeding one frame and letting the
        // animations run brings up the waiting room.
        VideoVisitTest.cameraFrame(MainActivity.mainActivity.videoRoomViewController);
        VideoVisitTest.settleAnimations();

        // the visit is cancelled while the member waits; the waiting room's next poll reports it
        HashMap<String, Object> params = new HashMap<>();
        params.put("consult_id", String.valueOf(consultId));
        // The visit is cancelled directly on the backend. The boolean in the first slot of the
        // returned pair must be true for the cancel call to count as done.
        assertEquals(true, ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET, "/cancel_consult", params, false).first);
        Intent polling = shadowOf(app).getNextStartedService();
        // Creating the polling service that the waiting room queued runs one status poll, which
        // picks up the cancellation.
        Robolectric.buildService(WaitingRoomPollingService.class, polling).create();
        ExampleHost.settle();

        // ExampleHost.texts renders each text line indented by two spaces. The alert shows a
        // title, a message, a call button carrying the display phone, and a NO button.
        assertEquals("  Video Visit\n  Visit cancelled\n  CALL " + ApiInstance.activityHelper.getDisplayPhone() + "\n  NO\n", ExampleHost.texts(MainActivity.mainActivity.findViewById(R.id.alert_view)));
    }

    @Test
    public void sdkRouteCallAfterTheSessionEndedReportsTheServersMessage() throws Exception {
        Gardafen sdk = ExampleSdkHost.sdkLogIn();
        // the session ends on the server's side; the SDK still holds its token
        ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.DELETE, "authentication/logout", null, false);

        List<String> results = new ArrayList<>();
        sdk.consultList(ExampleSdkHost.recordInto(results));
        ExampleHost.settle();
        // The failure has code 21 with the server's message, and no activity is started for the
        // failed route.
        assertEquals(List.of("failure 21 Login Expired."), results);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
