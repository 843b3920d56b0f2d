/*
 * Checks a video visit started through the SDK. Camera and microphone permissions are granted, a
 * consult is requested and startVideo is called. The queued activity is built, and the room
 * connects and publishes. A camera frame reveals the room, and the waiting room polls the visit
 * status. Hanging up and confirming closes the activity. The other video tests reuse
 * startVideoVisit, cameraFrame and settleAnimations from here. The server log and the backend's
 * store.json show which requests were made and which video events were recorded.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.gardafen.members.sdk.controllers.VideoRoomViewController;
import com.gardafen.members.sdk.internal.ShadowedCircleButton;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.PublisherKit;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoVisitTest {

    /**
     * The camera's first frame, handed to the room's capturer as Camera2 does on a device (Robolectric's
     * camera gives none); returns the member's publisher.
     */
    static PublisherKit cameraFrame(VideoRoomViewController room) throws Exception {
        // Reads the private fields videoRoomManager and publisher by reflection, so renaming
        // either field breaks this helper.
        java.lang.reflect.Field field = VideoRoomViewController.class.getDeclaredField("videoRoomManager");
        field.setAccessible(true);
        Object manager = field.get(room);
        field = manager.getClass().getDeclaredField("publisher");
        field.setAccessible(true);
        PublisherKit publisher = (PublisherKit) field.get(manager);
        // An NV21 frame holds width × height luma bytes plus half as many interleaved chroma
        // bytes. For 64 × 48 that is 3072 + 1536 = 4608 bytes.
        publisher.getCapturer().provideByteArrayFrame(new byte[64 * 48 * 3 / 2], BaseVideoCapturer.NV21, 64, 48, 0, true);
        return publisher;
    }

    /**
     * Depth-first and in pre-order: a matching view returns itself, children are searched in index
     * order, and it returns null when nothing matches. A view that is not a ViewGroup skips the
     * loop.
     */
    private static <T extends View> T firstOf(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = firstOf(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static void settleAnimations() throws Exception {
        // Moves the main looper's clock forward two seconds so running animations finish, then
        // settles whatever they posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ExampleHost.settle();
    }

    /** Starts the backend; the host signs the member in through the SDK and starts the video visit of the member's requested visit; returns its id. */
    static int startVideoVisit(Application app, List<String> results) throws Exception {
        // Permissions are granted before startVideo, which follows the sign-in and the consult
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Gardafen sdk = ExampleSdkHost.sdkLogIn();
        int consultId = AppJobsTest.requestConsult();
        sdk.startVideo(consultId, ExampleSdkHost.recordInto(results));
        ExampleHost.settle();
        return consultId;
    }

    @Test
    public void startVideoConnectsPublishesShowsTheVisitStatusAndHangsUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> results = new ArrayList<>();
        int consultId = startVideoVisit(app, results);
        assertEquals(List.of("success"), results);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The SDK marks its activity intent as standalone with this extra.
        assertTrue(started.getBooleanExtra("sdk_intent_standalone_activity", false));

        Robolectric.buildActivity(MainActivity.class, started).setup();
        ExampleHost.settle();
        MainActivity activity = MainActivity.mainActivity;
        VideoRoomViewController room = activity.videoRoomViewController;
        assertEquals("VideoConsultRoom", room.screenData.name);
        assertEquals(consultId, room.consultId);
        // The SDK reports a running video consult while the room is open.
        assertTrue(ApiInstance.videoConsultRunning);

        // connected and published: the member's stream exists, and its first frame reveals the room
        PublisherKit publisher = cameraFrame(room);
        assertNotNull(publisher.getStream());
        settleAnimations();
        ViewGroup container = activity.findViewById(R.id.gardafen_video_room_container);
        assertFalse(room.isLoading);
        // A publisher view alpha of 1 means the reveal animation has finished.
        assertEquals(1f, publisher.getView().getAlpha(), 0f);
        // Before the first poll, the room shows only the loading status line.
        assertEquals("  Loading your visit status...\n", ExampleHost.texts(container));

        // the waiting room polls the visit's status
        Intent polling = shadowOf(app).getNextStartedService();
        Robolectric.buildService(WaitingRoomPollingService.class, polling).create();
        ExampleHost.settle();
        // After one poll, the status line changes to the requested state.
        assertEquals("  Visit requested\n", ExampleHost.texts(container));

        // the member hangs up and confirms: the session ends and the SDK's activity closes
        firstOf(container, ShadowedCircleButton.class).performClick();
        ExampleHost.settle();
        assertTrue(ExampleHost.texts(activity.findViewById(R.id.alert_view)).contains("Are you sure you want to leave this Video visit?"));
        // Clicking the first CallToActionButton in the confirmation alert is what the test relies
        // on to confirm leaving.
        firstOf(activity.findViewById(R.id.alert_view), CallToActionButton.class).performClick();
        settleAnimations();
        assertTrue(activity.isFinishing());
        // The publisher's stream is gone once the session has ended.
        assertNull(publisher.getStream());

        String log = Files.readString(ExampleHost.serverLog);
        assertTrue(log.contains("POST /screens/video_room -> 200"));
        assertTrue(log.contains("POST /consult_status -> 200"));
        List<String> codes = new ArrayList<>();
        // store.json sits beside the server log. Only entries that carry log_status_cd are
        // collected, in stored order.
        for (JsonElement e : JsonParser.parseString(Files.readString(ExampleHost.serverLog.resolveSibling("store.json")))
                .getAsJsonObject().getAsJsonArray("video_logs")) {
            if (e.getAsJsonObject().has("log_status_cd")) codes.add(e.getAsJsonObject().get("log_status_cd").getAsString());
        }
        // Expects exactly these four event codes in this order: connect, stream created, stream
        // destroyed, disconnect.
        assertEquals(List.of("SESSION_SESSION_CONNECTED", "PUBLISHER_STREAM_CREATED", "PUBLISHER_STREAM_DESTROYED",
                "SESSION_SESSION_DISCONNECTED"), codes);
    }
}
