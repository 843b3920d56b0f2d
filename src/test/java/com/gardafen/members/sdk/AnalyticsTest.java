/*
 * Checks that tracked events stay in the app and reach the backend only when the activity pauses.
 * After a login and a tap on the Messages menu item, the server's stored analytics array is still
 * empty. After the pause it holds the home screen event and the menu event, along with the site,
 * record and platform parameters.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void trackedScreenAndMenuEventReachTheServerWhenTheAppPauses() throws Exception {
        ActivityController<MainActivity> activity = ExampleHost.startAndLogIn();
        MainActivity.mainActivity.findViewById(R.id.progress_bar_menu_button).performClick();
        ExampleHost.settle();
        ExampleHost.clickText(MainActivity.mainActivity.menuHandler.menuContentContainer, "Messages");
        ExampleHost.settle();
        assertEquals("[]", analytics().toString());

        activity.pause();
        ExampleHost.settle();

        String received = analytics().toString();
        assertTrue(received, received.contains("&e_c=Home&e_a=Shown&e_n=MyGardafen"));
        assertTrue(received, received.contains("&e_c=Menu&e_a=Messages&e_n="));
        assertTrue(received, received.contains("idsite=1&rec=1"));
        assertTrue(received, received.contains("&dimension2=android&"));
    }

    /** The tracking requests the server has stored. */
    private static JsonArray analytics() throws Exception {
        // The backend writes store.json beside its log. The test searches the JSON text of the
        // analytics array for query fragments.
        String store = Files.readString(ExampleHost.serverLog.resolveSibling("store.json"));
        return JsonParser.parseString(store).getAsJsonObject().getAsJsonArray("analytics");
    }
}
