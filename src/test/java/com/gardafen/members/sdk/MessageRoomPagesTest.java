/*
 * Fills a care room with 25 notes, then opens it with the topic already picked through
 * MessageRoomTest. The first page shows notes 6 to 25. Scrolling to the top loads the older page
 * above them. Robolectric draws no frames, so the scroll-changed event is dispatched on the view
 * tree observer by reflection. The second test pushes a screen over the room and pops it, and the
 * room must still load its older page, which needs its scroll handling to keep working after the
 * pop.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.ProviderSide;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MessageRoomPagesTest {

    @Test
    public void olderMessagesLoadOnceWhenTheRoomIsScrolledToTheTop() throws Exception {
        ExampleHost.startAndLogIn();
        // careTeamWrites adds each note to room 1 on the server side, oldest first.
        for (int i = 1; i <= 25; i++) ProviderSide.careTeamWrites(ExampleHost.server, 1, "Note " + i);
        // the topic modal comes and goes before the member scrolls
        BaseViewController room = MessageRoomTest.openCareRoomAndPickATopic();
        String shown = ExampleHost.texts(room.getRootView());
        // Note 6 present and Note 5 absent means the first page holds the newest 20 notes, Note 6
        // to Note 25.
        assertTrue(shown, shown.contains("Note 25\n") && shown.contains("Note 6\n") && !shown.contains("Note 5\n"));

        // Robolectric draws no frames, so the scroll-changed event that a device sends is sent here
        for (int scroll = 0; scroll < 2; scroll++) {
            // The scroll to the top runs twice; the log count checked last must still be one, so
            // the second pass, with no older page left, sends no request.
            room.rootScrollView.scrollTo(0, 0);
            // dispatchOnScrollChanged is not public, so it is called through ReflectionHelpers.
            ReflectionHelpers.callInstanceMethod(room.rootScrollView.getViewTreeObserver(), "dispatchOnScrollChanged");
            ExampleHost.settle();
        }
        shown = ExampleHost.texts(room.getRootView());
        // Note 5 appearing before Note 6 shows the older page was placed above the first.
        assertTrue(shown, shown.contains("Note 1\n") && shown.indexOf("Note 5\n") < shown.indexOf("Note 6\n"));
        // the older page was the last one
        assertEquals(1, Files.readAllLines(ExampleHost.serverLog).stream().filter(l -> l.startsWith("POST /screens/message_room/older")).count());
    }

    @Test
    public void olderMessagesStillLoadAfterAScreenWasPushedOverTheRoomAndPopped() throws Exception {
        ExampleHost.startAndLogIn();
        for (int i = 1; i <= 25; i++) ProviderSide.careTeamWrites(ExampleHost.server, 1, "Note " + i);
        BaseViewController room = MessageRoomTest.openCareRoomAndPickATopic();
        // The screen is pushed and popped without animation, so the room is the top screen again
        // at once.
        room.navigationController.pushViewController(Screen.loadScreenByIdentifier(MainActivity.mainActivity, "MessageCenter", null, null, null), false);
        ExampleHost.settle();
        room.navigationController.popScreen(false, false, null);
        ExampleHost.settle();
        assertEquals(room, ExampleHost.top());

        room.rootScrollView.scrollTo(0, 0);
        ReflectionHelpers.callInstanceMethod(room.rootScrollView.getViewTreeObserver(), "dispatchOnScrollChanged");
        ExampleHost.settle();
        String shown = ExampleHost.texts(room.getRootView());
        assertTrue(shown, shown.contains("Note 1\n"));
    }
}
