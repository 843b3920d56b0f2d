/*
 * Drives the message center under Robolectric against the example server: a thread opened from the
 * inbox must show both sides, pick up new care-team answers on pull-to-refresh and take replies
 * into the same thread. The first test also calls the SDK's message route with a known thread id,
 * an unknown one and none, and checks the callback results and the screen data returned. Thread
 * ids and message counts are read from the server's store.json, next to the server log, so the
 * assertions check what the server stored and not only what the screen shows. The other two tests
 * build a row with links by hand and check that a sent time appears in the device's time zone.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.SpannableString;
import android.view.View;
import backend.ProviderSide;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageThreadTest {

    @Test
    public void tappedThreadShowsItsMessagesRefreshesOnPullAndOpensThroughTheSdkRoute() throws Exception {
        ExampleHost.startAndLogIn();
        ChatTest.openMenu("messages");
        ExampleHost.top().fields.get("compose").performClick();
        ExampleHost.settle();
        MessageCenterTest.send("Inhaler refill", "My inhaler is almost empty.");
        // The new thread's id comes from the first entry of the store's messages array; the
        // care-team answers, the SDK route and the reply checks below all reuse it.
        String threadId = JsonParser.parseString(Files.readString(ExampleHost.serverLog.resolveSibling("store.json"))).getAsJsonObject()
                .getAsJsonArray("messages").get(0).getAsJsonObject().get("message_id").getAsString();
        // The answer is written on the server before the thread is opened, so the detail screen
        // can only show it by fetching the thread.
        ProviderSide.careTeamAnswers(ExampleHost.server, threadId, "A refill is ready at your pharmacy.");

        ExampleHost.clickText(ExampleHost.top().getRootView(), "Inhaler refill");
        ExampleHost.settle();
        BaseViewController detail = ExampleHost.top();
        assertEquals("MessageCenterDetail", detail.screenData.name);
        // Each message body is looked for as a line of describe()'s text indented by two spaces;
        // the full text is the failure message, so a miss shows the whole screen.
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("  My inhaler is almost empty.\n"));
        assertTrue(ExampleHost.describe().contains("  A refill is ready at your pharmacy.\n"));

        // This answer arrives only after the thread is on screen. Setting the indicator and
        // calling swipeRefreshActivated stands in for the pull gesture, so the new line can appear
        // only through a refetch.
        ProviderSide.careTeamAnswers(ExampleHost.server, threadId, "It is open until 6 pm.");
        detail.swipeRefresh.setRefreshing(true);
        detail.swipeRefreshActivated();
        ExampleHost.settle();
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("  It is open until 6 pm.\n"));

        // the member replies in the thread: the reply modal closes and the thread shows the reply
        ExampleHost.top().fields.get("reply").performClick();
        ExampleHost.settle();
        MessageCenterTest.send("Re: Inhaler refill", "Thank you, I will pick it up.");
        // The reply modal has closed once the shown screen is the thread detail again.
        assertEquals("MessageCenterDetail", ExampleHost.shown().screenData.name);
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("  Thank you, I will pick it up.\n"));
        // a new message from the inbox starts its own thread, not the one seen last
        MainActivity.mainActivity.navigationController.popScreen(true, false, null);
        ExampleHost.settle();
        ExampleHost.top().fields.get("compose").performClick();
        ExampleHost.settle();
        MessageCenterTest.send("Flu shot", "When can I get a flu shot?");
        assertEquals(2, JsonParser.parseString(Files.readString(ExampleHost.serverLog.resolveSibling("store.json"))).getAsJsonObject().getAsJsonArray("messages").size());

        // an SDK host (the member's data in memory, no helper of its own) signs test in; its message(json) route asks for the same thread
        ApiInstance.data = new Data();
        ApiInstance.activityHelper = null;
        List<String> results = new ArrayList<>();
        // recordInto appends one string per callback, so two "success" entries mean both the login
        // and the message call succeeded.
        Gardafen.getInstance(RuntimeEnvironment.getApplication()).loginWithToken("sso-test-1001", ExampleSdkHost.recordInto(results));
        ExampleHost.settle();
        Gardafen.getInstance(RuntimeEnvironment.getApplication()).message(new JSONObject().put("message_id", threadId), ExampleSdkHost.recordInto(results));
        ExampleHost.settle();
        assertEquals(List.of("success", "success"), results);
        assertEquals("MessageCenterDetail", ApiInstance.sdkUrlResponse.responseScreens.get(0).name);
        JSONArray thread = ((JSONObject) ApiInstance.sdkUrlResponse.responseScreens.get(0).data.get("screen_data")).getJSONArray("thread_details");
        // Four messages so far: the member's first, the two care-team answers and the member's
        // reply. The flu-shot thread adds none here.
        assertEquals(4, thread.length());
        assertEquals("Nurse Ada Lind", thread.getJSONObject(2).getString("sender_name"));
        // the conversation that the host opened: Reply sends into that thread, which then shows it
        Robolectric.buildActivity(MainActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        ExampleHost.settle();
        ExampleHost.top().fields.get("reply").performClick();
        ExampleHost.settle();
        MessageCenterTest.send("Re: Inhaler refill", "See you at 5 pm.");
        assertEquals("MessageCenterDetail", ExampleHost.shown().screenData.name);
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("  See you at 5 pm.\n"));
        // The store still holds two messages, so this reply went into the existing thread.
        assertEquals(2, JsonParser.parseString(Files.readString(ExampleHost.serverLog.resolveSibling("store.json"))).getAsJsonObject().getAsJsonArray("messages").size());

        // an id of no thread is the server's 404; a call naming no thread or visit shows no other thread
        results.clear();
        // No thread has this id, so the callback records the failure with the server's status and
        // error text.
        Gardafen.getInstance(RuntimeEnvironment.getApplication()).message(new JSONObject().put("message_id", "987654"), ExampleSdkHost.recordInto(results));
        ExampleHost.settle();
        assertEquals(List.of("failure 404 Record not found."), results);
        // With no message_id the route still returns a detail screen, but an empty thread_details
        // shows that no earlier thread is carried over.
        Gardafen.getInstance(RuntimeEnvironment.getApplication()).message(new JSONObject(), ExampleSdkHost.recordInto(results));
        ExampleHost.settle();
        assertEquals(0, ((JSONObject) ApiInstance.sdkUrlResponse.responseScreens.get(0).data.get("screen_data")).getJSONArray("thread_details").length());
    }

    @Test
    public void aMessageWhoseLinksAreListedOutOfTextOrderShows() throws Exception {
        ExampleHost.startAndLogIn();
        ChatTest.openMenu("messages");
        ExampleHost.top().fields.get("compose").performClick();
        ExampleHost.settle();
        MessageCenterTest.send("Inhaler refill", "My inhaler is almost empty.");
        ExampleHost.clickText(ExampleHost.top().getRootView(), "Inhaler refill");
        ExampleHost.settle();
        ListViewController detail = (ListViewController) ExampleHost.top();
        // The links are listed help page first and FAQ second, while the text names FAQ first, so
        // the link order is the reverse of the text order.
        JSONObject message = new JSONObject().put("links", new JSONArray()
                .put(new JSONObject().put("string", "help page").put("url", "https://example.org/help"))
                .put(new JSONObject().put("string", "FAQ").put("url", "https://example.org/faq")));
        // createRowCellView is called directly with a hand-made TableRowData, so the link case
        // needs no server message. The opened thread only supplies a live ListViewController.
        View row = detail.createRowCellView(null, 0, new TableRowData("Nurse Ada Lind", new SpannableString("Re: Inhaler refill"),
                new SpannableString("See the FAQ or the help page."), message, true, detail));
        assertTrue(ExampleHost.texts(row), ExampleHost.texts(row).contains("See the FAQ or the help page."));
    }

    @Test
    public void aMessageShowsTheTimeItWasSentInTheDevicesTimeZone() throws Exception {
        // Both default zones are saved and restored in finally because they are JVM-wide; without
        // this, later tests would run in Chicago time.
        TimeZone given = TimeZone.getDefault();
        DateTimeZone givenJoda = DateTimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
            DateTimeZone.setDefault(DateTimeZone.forID("America/Chicago"));
            ExampleHost.startAndLogIn();
            ChatTest.openMenu("messages");
            ExampleHost.top().fields.get("compose").performClick();
            ExampleHost.settle();
            MessageCenterTest.send("Inhaler refill", "My inhaler is almost empty.");
            ExampleHost.clickText(ExampleHost.top().getRootView(), "Inhaler refill");
            ExampleHost.settle();
            // the expanded message gives its time in full
            ExampleHost.clickText(ExampleHost.top().getRootView(), "Test User");
            ExampleHost.settle();
            String sent = JsonParser.parseString(Files.readString(ExampleHost.serverLog.resolveSibling("store.json"))).getAsJsonObject()
                    .getAsJsonArray("messages").get(0).getAsJsonObject().get("updated_at").getAsString();
            // The stored time carries a numeric offset, e.g. 2024-07-01T19:05:00+0000. Converted
            // to Chicago (UTC-5 in summer) and formatted "h:mm a", that gives "2:05 PM". The " C"
            // after it matches the start of a zone abbreviation such as CDT or CST.
            String local = OffsetDateTime.parse(sent, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ"))
                    .atZoneSameInstant(ZoneId.of("America/Chicago")).format(DateTimeFormatter.ofPattern("h:mm a", Locale.US));
            assertTrue(ExampleHost.describe(), ExampleHost.describe().contains(local + " C"));
        } finally {
            TimeZone.setDefault(given);
            DateTimeZone.setDefault(givenJoda);
        }
    }
}
