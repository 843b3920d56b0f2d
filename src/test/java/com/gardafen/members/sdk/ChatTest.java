/*
 * Drives the chat screen from the main menu: a bot answer, a switch to a live agent whose message
 * arrives through the polling service, and leaving the live chat. openMenu, send and find are
 * small view helpers, find being a depth-first search for the first view of a class. The polling
 * service is started by hand from the intent the app asked for, and the agent's message is written
 * on the server's side through ProviderSide. The end checks both sides: on the client, the
 * service's static controller is cleared; on the server, the log and the store are read.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import backend.ProviderSide;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.ChatPollingService;
import com.gardafen.members.sdk.views.ChatPrompt;
import com.gardafen.members.sdk.views.MenuButton;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** Taps the main menu's item of that name. */
    static void openMenu(String name) throws Exception {
        MainActivity.mainActivity.findViewById(R.id.progress_bar_menu_button).performClick();
        ExampleHost.settle();
        ViewGroup menu = MainActivity.mainActivity.menuHandler.menuContentContainer.findViewById(R.id.gardafen_screen_items_container);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            // The loop does not stop at a match, so every item with that field name is clicked.
            if (item instanceof MenuButton && ((MenuButton) item).getField().name.equals(name)) item.performClick();
        }
        ExampleHost.settle();
    }

    /** Types the text into the screen's chat prompt and taps its send button. */
    static void send(BaseViewController screen, String text) throws Exception {
        ChatPrompt prompt = find(screen.getRootView(), ChatPrompt.class);
        find(prompt, EditText.class).setText(text);
        View button = prompt.getMessagingSendButton();
        // When the prompt gives no send button, the first visible child with a click listener is
        // used; if no child qualifies, the loop runs past the last child and fails.
        for (int i = 0; button == null; i++) if (prompt.getChildAt(i).getVisibility() == View.VISIBLE && prompt.getChildAt(i).hasOnClickListeners()) button = prompt.getChildAt(i);
        button.performClick();
        ExampleHost.settle();
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Pre-order search: the view itself is checked before its children, and null comes back
        // when no view in the tree is of that type.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void botAnswersThenAnAgentWritesByPollingAndLeavingAsksFirst() throws Exception {
        ExampleHost.startAndLogIn();
        openMenu("chat");
        BaseViewController chat = MainActivity.mainActivity.navigationController.presentedViewController;
        assertEquals("Chat", chat.screenData.name);

        send(chat, "What are your hours?");
        assertTrue(ExampleHost.texts(chat.getRootView()), ExampleHost.texts(chat.getRootView()).contains("Our agents answer chats from 8 am"));

        // asking for an agent turns live chat on, and its reply starts the polling service
        send(chat, "I'd like an agent");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ChatPollingService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is built and
        // started here from the recorded intent.
        Robolectric.buildService(ChatPollingService.class, started).create().startCommand(0, 1);
        ProviderSide.agentWrites(ExampleHost.server, 2002, "Hi, this is Sam from the care team.");
        ExampleHost.settle();
        assertTrue(ExampleHost.texts(chat.getRootView()).contains("Hi, this is Sam from the care team."));

        // leaving a live chat asks first, then ends the chat on the server and stops polling
        chat.navigationController.getCloseButton().performClick();
        ExampleHost.settle();
        ExampleHost.clickText(MainActivity.mainActivity.getWindow().getDecorView(), "Leave");
        ExampleHost.settle();
        assertNull(MainActivity.mainActivity.navigationController.presentedViewController);
        // Leaving clears the service's static controller field.
        assertNull(ChatPollingService.chatViewController);
        assertTrue(Files.readString(ExampleHost.serverLog).contains("POST /screens/chat/exit -> 200"));
        // The store must no longer mark the chat as live.
        assertFalse(Files.readString(ExampleHost.serverLog.resolveSibling("store.json")).contains("\"live\":true"));
    }
}
