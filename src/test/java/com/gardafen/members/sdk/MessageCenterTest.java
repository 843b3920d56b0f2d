/*
 * Sends a message from the message center's compose form and checks three things. The compose
 * screen closes onto the inbox, leaving a stack of home and inbox. The inbox lists the subject and
 * text. The SDK's getMessages returns that one message with its subject and latest text. send
 * fills the shown form's subject and message fields and taps send, then settles. A second test
 * rebuilds the message view from the form's own field with text already set and checks that the
 * text shows and the view is valid.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.FormTextViewContainer;
import java.util.List;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {

    @Test
    public void messageSentFromTheMenusMessageCenterIsListedInItsReplyAndByGetMessages() throws Exception {
        ExampleHost.startAndLogIn();

        ChatTest.openMenu("messages");
        assertEquals("MessageCenter", ExampleHost.top().screenData.name);

        ExampleHost.top().fields.get("compose").performClick();
        ExampleHost.settle();
        // shown() gives the compose screen, which is not read through top().
        assertEquals("MessageCenterReply", ExampleHost.shown().screenData.name);
        send("Rash question", "Is the rash contagious?");
        // the compose screen is gone: the member is on the inbox, with the home screen below it
        assertEquals("MessageCenter", ExampleHost.shown().screenData.name);
        // The navigation stack must hold exactly these two screens in this order, with no compose
        // screen left.
        assertEquals(List.of("MyGardafen", "MessageCenter"), MainActivity.mainActivity.navigationController.controllers.stream().map(c -> c.screenData.name).collect(Collectors.toList()));
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("  Rash question\n"));
        assertTrue(ExampleHost.describe().contains("  Is the rash contagious?\n"));

        // A one-slot array holds the result, because the anonymous listener can only capture
        // effectively final locals.
        JSONArray[] messages = new JSONArray[1];
        Gardafen.getInstance(MainActivity.mainActivity).getMessages(new Gardafen.OnCompleteWithJSONArrayListener() {
            @Override
            public void onSuccess(JSONArray jsonArray) {
                messages[0] = jsonArray;
            }

            // A failure leaves messages[0] null, so the length check below then fails.
            @Override
            public void onFailure(int code, String errorMessage) {
            }
        });
        // settle lets the request complete and the listener run before the result is read.
        ExampleHost.settle();
        // The one message listed is the one just sent.
        assertEquals(1, messages[0].length());
        assertEquals("Rash question", messages[0].getJSONObject(0).getString("subject"));
        assertEquals("Is the rash contagious?", messages[0].getJSONObject(0).getString("latest_message"));
    }

    /** Fills the shown message form (MessageCenterReply) and sends it. */
    static void send(String subject, String message) throws Exception {
        ((FormTextFieldContainer) ExampleHost.shown().fields.get("subject")).setTextValue(subject);
        ((FormTextViewContainer) ExampleHost.shown().fields.get("message")).setFieldValue(message);
        // Filling both fields before the tap means validation passes and the message is sent.
        ExampleHost.shown().fields.get("send").performClick();
        ExampleHost.settle();
    }

    @Test
    public void messageTheFormOpensWithIsShownAndPassesValidation() throws Exception {
        ExampleHost.startAndLogIn();
        ChatTest.openMenu("messages");
        ExampleHost.top().fields.get("compose").performClick();
        ExampleHost.settle();
        // The Field is taken from the live form cell, so the rebuilt view uses the same settings
        // as the real one.
        Field message = ((FormTextViewContainer) ExampleHost.shown().fields.get("message")).getField();
        message.text = "Is the rash contagious?";
        FormTextViewContainer view = new FormTextViewContainer(MainActivity.mainActivity, message);
        assertTrue(ExampleHost.texts(view), ExampleHost.texts(view).contains("Is the rash contagious?"));
        // isValid counts the text the field opened with as an answer.
        assertTrue(view.isValid());
    }
}
