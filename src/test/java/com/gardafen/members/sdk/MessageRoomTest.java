/*
 * Drives the care-team room. openCareRoomAndPickATopic opens the menu's messages, switches to the
 * inbox tab, opens the care team room and picks Billing in the topic modal; MessageRoomPagesTest
 * reuses it. The main test sends two messages and a described gallery photo through
 * ImageUploadTest.pickFromGallery, and checks the server's stored messages. Only the first message
 * carries the topic, and only the photo message carries an attachment id. Replies the care team
 * writes must then appear live. After leaving and reopening the room, each live message must cause
 * exactly one refresh request.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import backend.ProviderSide;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.ChatPrompt;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageRoomTest {

    /** From the menu's messages, the inbox's care room; its topic modal picks "Billing". */
    static BaseViewController openCareRoomAndPickATopic() throws Exception {
        ChatTest.openMenu("messages");
        // The tab's id may sit on a child view, so the loop below climbs parents to the first view
        // with a click listener.
        View inboxTab = ExampleHost.top().getRootView().findViewById(R.id.gardafen_switch_view_first);
        while (!inboxTab.hasOnClickListeners()) inboxTab = (View) inboxTab.getParent();
        inboxTab.performClick();
        ExampleHost.clickText(ExampleHost.top().getRootView(), "Care team");
        ExampleHost.settle();
        BaseViewController room = ExampleHost.top();
        assertEquals("MessageRoom", room.screenData.name);

        // the prompt shows once a topic is picked, and the topic goes with the next message only
        room.fields.get("ask_question").performClick();
        ExampleHost.settle();
        // The topic modal is presented over the room, so it is read from presentedViewController.
        BaseViewController topics = MainActivity.mainActivity.navigationController.presentedViewController;
        assertEquals("CustomerServiceCategory", topics.screenData.name);
        ExampleHost.clickText(topics.getRootView(), "Billing");
        // Billing is only selected by the text click; confirm_button applies it and closes the
        // modal.
        topics.fields.get("confirm_button").performClick();
        ExampleHost.settle();
        return room;
    }

    @Test
    public void topicPickedTwoMessagesAndAPhotoSentThenTheCareTeamsReplyArrivesLive() throws Exception {
        // Camera and storage permissions are granted before the SDK starts, so the attachment flow
        // runs with them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ExampleHost.startAndLogIn();
        BaseViewController room = openCareRoomAndPickATopic();
        ChatTest.send(room, "Why was I billed twice?");
        // This second message must go without the topic, which applied to the first one only.
        ChatTest.send(room, "The visit was on May 2.");

        // a photo from the gallery, described in the photo modal
        BaseViewController modal = ImageUploadTest.pickFromGallery(ChatTest.find(room.getRootView(), ChatPrompt.class).getAttachmentButton(), "arm.png");
        assertEquals("MessageRoomPhotoModal", modal.screenData.name);
        ((FormTextFieldContainer) modal.fields.get("description")).setTextValue("The invoice");
        modal.fields.get("addToConsultButton").performClick();
        ExampleHost.settle();
        assertEquals(room, ExampleHost.top());

        // The first room in the server's store.json holds the messages in order of sending.
        JsonArray sent = JsonParser.parseString(Files.readString(ExampleHost.serverLog.resolveSibling("store.json"))).getAsJsonObject()
                .getAsJsonArray("rooms").get(0).getAsJsonObject().getAsJsonArray("messages");
        // Three entries: two text messages and the photo.
        assertEquals(3, sent.size());
        // The topic Billing is stored on the first message as the code billing.
        assertEquals("billing", sent.get(0).getAsJsonObject().get("message_type_cd").getAsString());
        assertFalse(sent.get(1).getAsJsonObject().has("message_type_cd"));
        JsonObject attached = sent.get(2).getAsJsonObject();
        assertEquals("The invoice", attached.get("body").getAsString());
        // The photo message carries the modal's description as body plus an attachment id.
        assertTrue(attached.has("attachment_id"));
        String shown = ExampleHost.texts(room.getRootView());
        assertTrue(shown, shown.contains("Why was I billed twice?") && shown.contains("The visit was on May 2.") && shown.contains("The invoice"));

        // room_id comes from the room's screen data, so the reply goes into the open room.
        ProviderSide.careTeamWrites(ExampleHost.server, (Integer) Misc.screenDataObject(room.screenData, "room_id"), "We refunded the second charge.");
        ExampleHost.settle();
        assertTrue(ExampleHost.texts(room.getRootView()), ExampleHost.texts(room.getRootView()).contains("We refunded the second charge."));

        // back in the inbox and in the room again, a live message is decrypted once, by the open room
        Misc.hideSoftKeyboard(MainActivity.mainActivity);
        room.navigationController.getBackButton().performClick();
        // The back tap leads to a dialog, and Okay confirms leaving the room.
        ExampleHost.clickText(MainActivity.mainActivity.getWindow().getDecorView(), "Okay");
        ExampleHost.settle();
        assertEquals("MessageCenter", ExampleHost.top().screenData.name);
        ExampleHost.clickText(ExampleHost.top().getRootView(), "Care team");
        ExampleHost.settle();
        // Refresh requests are counted just before the live message, so the later count can be
        // compared with it.
        long decrypts = Files.readAllLines(ExampleHost.serverLog).stream().filter(l -> l.startsWith("POST /screens/message_room/refresh")).count();
        ProviderSide.careTeamWrites(ExampleHost.server, (Integer) Misc.screenDataObject(room.screenData, "room_id"), "It shows on your next statement.");
        ExampleHost.settle();
        assertTrue(ExampleHost.texts(ExampleHost.top().getRootView()).contains("It shows on your next statement."));
        // Exactly one more refresh means the reopened room handled the live message once.
        assertEquals(decrypts + 1, Files.readAllLines(ExampleHost.serverLog).stream().filter(l -> l.startsWith("POST /screens/message_room/refresh")).count());
    }
}
