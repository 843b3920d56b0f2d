/*
 * Walks the health assistant in app mode, opened from the main menu. An option answer shows a
 * recommendation, and choosing to book is recorded by the stub server. A hand-off to a nurse
 * follows, whose message, pushed from the provider side, appears without a reload, and then the
 * live chat is closed. The test ends by calling the SDK's symptomChecker route and checking that
 * the SDK's URL response names the same HealthAssistant screen.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.ProviderSide;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.Misc;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HealthAssistantTest {

    /** The main menu's health assistant, which the SDK's symptom checker route also answers. */
    static BaseViewController openAssistant() throws Exception {
        // The assistant is presented over the navigation stack, so it is taken from
        // presentedViewController rather than from ExampleHost.top().
        ChatTest.openMenu("assistant");
        return MainActivity.mainActivity.navigationController.presentedViewController;
    }

    @Test
    public void optionTurnLogsARecommendationHandsOffToANurseWhoseMessageArrivesLiveThenCloses() throws Exception {
        ExampleHost.startAndLogIn();
        BaseViewController assistant = openAssistant();
        assertEquals("HealthAssistant", assistant.screenData.name);
        assertTrue(ExampleHost.texts(assistant.getRootView()).contains("What brings you here today?"));

        ExampleHost.clickText(assistant.getRootView(), "I have a cough");
        ExampleHost.settle();
        assertTrue(ExampleHost.texts(assistant.getRootView()), ExampleHost.texts(assistant.getRootView()).contains("Rest and drink plenty of fluids."));
        ExampleHost.clickText(assistant.getRootView(), "Book a visit");
        ExampleHost.settle();
        assertTrue(ExampleHost.texts(assistant.getRootView()).contains("Noted: you can request a visit"));
        // store.json sits beside the server log; its recommendations array holds consult once Book
        // a visit was chosen.
        String store = Files.readString(ExampleHost.serverLog.resolveSibling("store.json"));
        assertTrue(store, store.contains("\"recommendations\":[\"consult\"]"));

        ExampleHost.clickText(assistant.getRootView(), "Talk to a nurse");
        ExampleHost.settle();
        assertTrue(ExampleHost.texts(assistant.getRootView()).contains("Connecting you to a nurse."));
        // The room id in the assistant's screen data tells ProviderSide which chat room the nurse
        // writes into.
        ProviderSide.careTeamWrites(ExampleHost.server, (Integer) Misc.screenDataObject(assistant.screenData, "room_id"), "Hello, this is nurse Ben.");
        ExampleHost.settle();
        assertTrue(ExampleHost.texts(assistant.getRootView()), ExampleHost.texts(assistant.getRootView()).contains("Hello, this is nurse Ben."));

        // closing a live session asks first; the next open shows the closed session
        assistant.navigationController.getCloseButton().performClick();
        ExampleHost.settle();
        // The confirmation is searched in the activity's whole window, since it is not drawn
        // inside the assistant's root view.
        ExampleHost.clickText(MainActivity.mainActivity.getWindow().getDecorView(), "End chat");
        ExampleHost.settle();
        assertTrue(Files.readString(ExampleHost.serverLog).contains("POST /screens/health_assistant/close -> 200"));
        assertEquals(null, MainActivity.mainActivity.navigationController.presentedViewController);
        String reopened = ExampleHost.texts(openAssistant().getRootView());
        assertTrue(reopened, reopened.contains("Hello, this is nurse Ben.") && reopened.contains("This chat has ended."));

        List<String> results = new ArrayList<>();
        // Success only says the SDK call finished, so the screen it asked for is checked in
        // ApiInstance.sdkUrlResponse.
        Gardafen.getInstance(RuntimeEnvironment.getApplication()).symptomChecker(ExampleSdkHost.recordInto(results));
        ExampleHost.settle();
        assertEquals(List.of("success"), results);
        assertEquals("HealthAssistant", ApiInstance.sdkUrlResponse.responseScreens.get(0).name);
    }
}
