package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A2: on resume, a logged-in member's screens are fetched again (at most every 30 s) and the shown home screen is refreshed. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

    private static void rename(Path data, String from, String to) throws Exception {
        Path users = data.resolve("users.json");
        Files.writeString(users, Files.readString(users).replace("\"first_nm\":\"" + from + "\"", "\"first_nm\":\"" + to + "\""));
    }

    @Test
    public void resumeRefreshesTheHomeScreenAtMostEveryThirtySeconds() throws Exception {
        // the server's data in a copy, so that the member's name can change on the server's side
        Path data = Files.createTempDirectory("backend-data");
        Files.createDirectories(data.resolve("screens"));
        try (var files = Files.walk(Path.of("stubs/server/data"))) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
                Files.copy(f, data.resolve(Path.of("stubs/server/data").relativize(f).toString()));
        }
        System.setProperty("backend.data", data.toString());
        ActivityController<MainActivity> activity = ExampleHost.startAndLogIn();
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("Hello Test"));

        rename(data, "Test", "Tess");
        activity.pause().resume();
        ExampleHost.settle();
        assertEquals("MyGardafen", ExampleHost.top().screenData.name);
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("Hello Tess"));

        // within 30 s of the last fetch nothing is fetched; once the last fetch is 31 s old, it is
        rename(data, "Tess", "Tom");
        activity.pause().resume();
        ExampleHost.settle();
        assertTrue(ExampleHost.describe().contains("Hello Tess"));
        activity.pause();
        ApiInstance.setPref("pref_last_screens_logged_in__retrieval", System.currentTimeMillis() - 31_000);
        activity.resume();
        ExampleHost.settle();
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("Hello Tom"));
    }
}
