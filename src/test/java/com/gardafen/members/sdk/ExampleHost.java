package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.BackendServer;
import calendar.CalendarProvider;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import keystore.AndroidKeyStoreProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The example host: what a host app does to start the SDK, and no more. Robolectric is the Android
 * host here. It starts the backend replacement (stubs/server) on a free port of this machine, sets
 * the host's ActivityHelper, whose initData keeps the app's data in the local store, gives the SDK
 * its API key and launches MainActivity as the launcher does; then it prints the shown screen.
 * <p>
 * {@code mvn -B test -Dtest=ExampleHost} (app mode); {@link ExampleSdkHost} is the SDK host.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    public static final String API_KEY = "example-host-key";

    /** The backend replacement, its log in the store directory; the SDK's base URL points at it. */
    static BackendServer server;
    static Path serverLog;

    public static Context startServerAndSdk() throws IOException {
        return startServerAndSdk(API_KEY);
    }

    /** The same for a host app with its own API key (the backend names the apps whose members sign in through OAuth). */
    public static Context startServerAndSdk(String apiKey) throws IOException {
        Path store = Files.createTempDirectory("backend-store");
        server = BackendServer.start(0, store);
        serverLog = store.resolve("server.log");
        GardafenAPI.tasBaseUrl = "http://127.0.0.1:" + server.port();
        // the device's key store, which Robolectric lacks
        AndroidKeyStoreProvider.install();
        // and its calendar provider
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        Gardafen.getInstance(context).setTestApiKey(apiKey);
        return context;
    }

    /** The host's ActivityHelper: the local store is the one override it needs. */
    public static void setAppHelper() {
        ApiInstance.activityHelper = new ActivityHelper() {
            @Override
            public void initData(Context c) {
                DbData.initDb(c);
            }
        };
    }

    /** Starts the app as {@link #app()} does: the login screen shows. */
    public static ActivityController<MainActivity> start() throws Exception {
        return start(API_KEY);
    }

    /** The same for a host app with its own API key. */
    public static ActivityController<MainActivity> start(String apiKey) throws Exception {
        startServerAndSdk(apiKey);
        setAppHelper();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return activity;
    }

    /** Starts the app and logs the data file's member in on the login screen. */
    public static ActivityController<MainActivity> startAndLogIn() throws Exception {
        ActivityController<MainActivity> activity = start();
        logIn("test", "secret1");
        return activity;
    }

    public static void logIn(String username, String password) throws Exception {
        ((FormTextFieldContainer) top().fields.get("username")).setTextValue(username);
        ((FormTextFieldContainer) top().fields.get("password")).setTextValue(password);
        top().fields.get("nextButton").performClick();
        settle();
    }

    /** Runs the main looper and its clock until the server has been quiet for a second. */
    public static void settle() throws Exception {
        long lastSize = -1, quietSince = System.currentTimeMillis();
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            long size = serverLog != null && Files.exists(serverLog) ? Files.size(serverLog) : 0;
            if (size != lastSize) {
                lastSize = size;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1000) {
                return;
            }
        }
    }

    public static BaseViewController top() {
        return MainActivity.mainActivity.navigationController.getTopController();
    }

    /** The screen on show: the top of the innermost presented modal, else {@link #top()}. */
    public static BaseViewController shown() {
        NavigationController nav = MainActivity.mainActivity.navigationController;
        while (nav.presentedViewController != null) nav = nav.presentedViewController.navigationController;
        return nav.getTopController();
    }

    /** Whether the blocking screen (shown until settings and screens are downloaded) is up. */
    static boolean blockingScreenShown() {
        ViewGroup placeholder = MainActivity.mainActivity.findViewById(R.id.gardafen_blocking_screen_placeholder);
        return placeholder.getVisibility() == View.VISIBLE && placeholder.getChildCount() > 0;
    }

    /** The top screen's name and the texts that it shows. */
    static String describe() {
        BaseViewController top = top();
        StringBuilder out = new StringBuilder("screen: " + top.screenData.name + "\n");
        appendTexts(top.rootView, out);
        return out.toString();
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        appendTexts(view, out);
        return out.toString();
    }

    /** Taps the view under root that shows the text (any case), or its nearest clickable parent. */
    static void clickText(View root, String text) {
        View view = findText(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void appendTexts(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void app() throws Exception {
        startServerAndSdk();
        setAppHelper();
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        System.out.print(describe());

        assertEquals("AuthorizationLogin", top().screenData.name);
        assertFalse(blockingScreenShown());
        assertEquals(DbData.class, ApiInstance.data.getClass());
    }
}
