/*
 * Runs a chat screen in which typed messages become right-aligned bubbles and server reply fields
 * are shown as views. While a reply is pending, a placeholder bubble stands in for it; a reply
 * field fills that placeholder only when it echoes the random id sent as response_field_id, and
 * otherwise it is appended as a new view. Each message sends back the chatContext and, in live
 * chat, the liveChatContext taken from earlier replies. isLiveChat is set from each reply and
 * decides placeholder handling, exit confirmation, the exit action and background notifications.
 * Optional text-to-speech, switched by a header button or the mic, reads out the bubbles kept in
 * lastBotResponse.
 */
package com.gardafen.members.sdk.controllers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseChatViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.views.ChatBubble;
import com.gardafen.members.sdk.views.SuggestionChips;
import com.gardafen.members.sdk.views.TDImageButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class ChatViewController extends BaseChatViewController {

    @SuppressWarnings("WeakerAccess")
    public static final String NAME = "ChatViewController";
    /**
     * Opaque ARGB grays: the first tints the close button, the second fills the separator line.
     */
    public static final int COLOR_THEME2_GRAY = 0xFF969696;
    public static final int COLOR_THEME2_GRAY2 = 0xFF979797;

    /**
     * Null while speech is off; each enable makes a new engine, and disableTTS shuts it down and
     * clears it.
     */
    private TextToSpeech tts;
    private boolean speakOutEnabled;
    /**
     * Holds the status passed to the engine's init listener; speakTextOut speaks only when it
     * equals TextToSpeech.SUCCESS, and disableTTS sets it to STOPPED.
     */
    private int ttsStatus; // @see TextToSpeech
    private TDImageButton soundButton;
    /**
     * Random id of the newest placeholder, sent as response_field_id; cleared once a reply field
     * matches it or the placeholder is removed.
     */
    private UUID placeholderBubbleId;
    /**
     * Default placeholder colors, replaced by string values from screen data and passed to the
     * placeholder bubble's view and field.
     */
    private String placeholderColor = "0xFFCCCCCC";
    private String placeholderBackground = "0xFFFFFFFF";
    /**
     * Field of the pending placeholder bubble, or null when no placeholder is waiting to be
     * filled.
     */
    private Field responsePlaceholderField;
    /**
     * Set in onStart only when at least one ChatBubble is already present, so the scan runs again
     * on later starts until one is found.
     */
    private boolean initialized;
    /**
     * Taken from live_chat_context with optInt, which yields 0 when the key is absent.
     */
    private Integer sequence = null;
    /**
     * One handler for every placeholder expiry, so a new expiry can cancel the previous one.
     */
    private Handler liveChatPlaceholderHandler = new Handler();
    private boolean isLiveChat;
    private JSONObject chatContext;
    private JSONObject liveChatContext;

    /**
     * Bubbles of the most recent bot reply; emptied when a reply carries a chatBubble field and
     * read out when speech is enabled.
     */
    private ArrayList<ChatBubble> lastBotResponse = new ArrayList<>();

    @Override
    public void setupScreenWithData(Screen screen) {
        super.setupScreenWithData(screen);

        // Each screen data value is used only when it is a String; any other type leaves the
        // current setting in place.
        Object objUserBubbleColor = Misc.screenDataObject(screen, "user_bubble_color");
        if (objUserBubbleColor instanceof String)
            setUserBubbleColor((String)objUserBubbleColor);

        Object objPlaceholderColor = Misc.screenDataObject(screen, "placeholder_color");
        if (objPlaceholderColor instanceof String)
            placeholderColor = ((String) objPlaceholderColor);

        Object objPlaceholderBackground = Misc.screenDataObject(screen, "placeholder_background");
        if (objPlaceholderBackground instanceof String)
            placeholderBackground = ((String) objPlaceholderBackground);

        String title = screen.title;
        if (title != null) {
            navigationController.setTitleText(title, "black");
            navigationController.showTitle(false);
        }

        // The mic turns speech on only when auto_enable_tts_on_mic is a Boolean true; a missing or
        // non-Boolean value counts as false.
        chatPrompt.setOnMicEnabledListener(()->{
            Object obj = Misc.screenDataObject(screen, "auto_enable_tts_on_mic");
            boolean autoEnableTTS = (obj instanceof Boolean) ? (Boolean) obj : false;
            if(autoEnableTTS) {
                enableTTS();
            }
        });

        chatPrompt.setEditTextBackgroundColor(Color.WHITE);
        applyChatBotStyling();

        // Adds the speaker toggle to the same progress bar container that applyChatBotStyling gave
        // the separator.
        setSoundToggleButton();
    }

    /**
     * Stretches the close button to full height with zero margins and right padding, puts a
     * separator at the bottom of the progress bar, hides the bar's shade by giving it zero height,
     * and removes the footer padding.
     */
    private void applyChatBotStyling(){
        TDImageButton closeButton = navigationController.getCloseButton();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        params.topMargin = 0;
        params.rightMargin = 0;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        closeButton.setPadding(0, 0, mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin), 0);
        closeButton.setImageResource(R.drawable.ic_close_theme2);
        closeButton.setButtonColor(COLOR_THEME2_GRAY);

        navigationController.getProgressBar().addView(getSeparatorView(mainAct));

        navigationController.getProgressBarShade().getLayoutParams().height = 0;
        navigationController.setProgressBarIndicatorVisibility(View.GONE);

        footerItemsContainer.setPadding(0,0,0,0);
    }

    /**
     * Builds a full-width line of the separator dimension, pinned to the bottom; its layout params
     * are RelativeLayout ones, so the parent must be a RelativeLayout.
     */
    public static View getSeparatorView(ActivityBase a){
        View separator = new View(a);
        separator.setBackgroundColor(COLOR_THEME2_GRAY2);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                a.pixDimen(R.dimen.gardafen_general_separator));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        separator.setLayoutParams(params);
        return separator;
    }

    // Check TTS Data
    private void checkTTSAvailability(Runnable onSuccess) {
        // Opens the engine's voice data check for a result; onSuccess runs only if the check
        // passes, and otherwise the install screen opens and speech stays off until it is enabled
        // again.
        Intent checkTTSIntent = new Intent();
        checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // The two activity flags are raised while the check screen is open and lowered in the
        // callback before the request code test, so any result resets them.
        mainAct.doNotShowPinPrompt = true;
        mainAct.permissionFlag = true;
        mainAct.startActivityForResult(checkTTSIntent, 315571);

        // The callback is registered after launching; this works because the result arrives later
        // on the main thread.
        mainAct.setActivityResultCallback((requestCode, resultCode, data) -> {
            mainAct.doNotShowPinPrompt = false;
            mainAct.permissionFlag = false;

            if (requestCode != 315571)
                return;

            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                onSuccess.run();
            } else {
                Intent installTTSIntent = new Intent();
                installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                mainAct.startActivity(installTTSIntent);
            }
        });
    }

    // Text To Speech
    private void speakTextOut(String text) {
        if (ttsStatus != TextToSpeech.SUCCESS)
            return;

        // QUEUE_ADD appends to anything already queued, so the bubbles of one reply are read in
        // order rather than cutting each other off.
        tts.speak(text, TextToSpeech.QUEUE_ADD, null);
    }

    // Sound Button
    private void setSoundToggleButton() {

        // The button starts with the speaker-off icon, matching speakOutEnabled's default of
        // false; each click switches to the other state.
        soundButton = new TDImageButton(mainAct);
        soundButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        soundButton.setImageResource(R.drawable.ic_speaker_off);
        navigationController.getProgressBar().addView(soundButton);
        soundButton.setPadding(mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin), 0, 0 , 0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        soundButton.setLayoutParams(params);

        soundButton.setOnClickListener(view -> {
            if (speakOutEnabled) {
                disableTTS();
            } else {
                enableTTS();
            }
        });
    }

    // Disable Read Out Aloud
    private void disableTTS() {
        soundButton.setImageResource(R.drawable.ic_speaker_off);
        // Shutting down releases the engine; the STOPPED status then makes any later speakTextOut
        // call do nothing until speech is enabled again.
        if(null != tts) tts.shutdown();
        tts = null;
        ttsStatus = TextToSpeech.STOPPED;
        speakOutEnabled = false;
    }

    /**
     * Interrupts the current utterance but keeps the engine and the enabled state.
     */
    public void stopTTS(){
        if(null != tts) tts.stop();
    }

    // Enable Read Out Aloud
    private void enableTTS() {
        // Everything runs only after the data check passes. An existing engine is shut down first
        // so only one is active. speakOutEnabled turns true at once, but speech starts only when
        // the init listener stores a status, and that listener then reads out the last reply.
        checkTTSAvailability(()->{
            soundButton.setImageResource(R.drawable.ic_speaker);
            if(null != tts) tts.shutdown();
            tts = new TextToSpeech(mainAct, status -> {
                ttsStatus = status;
                speakOutLastMessage();
            });
            tts.setLanguage(Locale.US);
            speakOutEnabled = true;
        });
    }

    // Reads out the last message received from the responder
    private void speakOutLastMessage(){
        // Queues each bubble's field title; nothing is heard unless initialisation succeeded.
        for (ChatBubble bubble : lastBotResponse)
            speakTextOut(bubble.getFieldTitle());
    }

    @Override
    protected void setupChatPrompt() {
        super.setupChatPrompt();
        // Registers the mic listener again after the base prompt setup, reading the screen through
        // getScreen() each time the mic is enabled.
        chatPrompt.setOnMicEnabledListener(()->{
            Object obj = Misc.screenDataObject(getScreen(), "auto_enable_tts_on_mic");
            boolean autoEnableTTS = (obj instanceof Boolean) ? (Boolean) obj : false;
            if(autoEnableTTS) {
                enableTTS();
            }
        });
    }

    @Override
    protected void submitChatMessage(String message) {
        // If the text activates a suggestion chip, the method stops here and adds no bubble of its
        // own.
        if (deactivateSuggestionChips(message)) return;
        addNewUserChatBubble(message);
        super.submitChatMessage(message);
        // Posted to the main handler so the last user message is shown and the view scrolled after
        // the current queued work has run.
        mainAct.getHandler().post(() -> {
            if(null != getLastUserMessage()) {
                ChatBubble chatBubble = (ChatBubble) getLastUserMessage().view;
                chatBubble.show(null);
            }
            scrollDown();
        });
    }

    private void addNewUserChatBubble(String message) {
        // A right-aligned bubble with white text; it is shown only if createViewForField produced
        // a ChatBubble.
        Field message_field = new Field();
        message_field.type = ChatBubble.TYPE;
        message_field.params.add("TDFieldOptionRight");
        message_field.text = message;
        message_field.textColor = "white";
        createViewForField(screenItemsContainer, ViewGroup.LayoutParams.MATCH_PARENT, message_field);
        View messageView = message_field.view;
        if(messageView instanceof ChatBubble) displayChatBubble((ChatBubble) messageView);
    }

    private void displayChatBubble(ChatBubble bubble){
        // The timestamp is set at once, but showing and scrolling are posted so they run after the
        // view is attached.
        bubble.setCurrentTimestamp();
        mainAct.getHandler().post(()->{
            bubble.show(null);
            rootScrollView.fullScroll(View.FOCUS_DOWN);
        });
    }

    @Override
    protected void addParamsToSubmitMessage(String message) {
        super.addParamsToSubmitMessage(message);
        urlRequest.params.put("message", message);
        // The stored context is echoed back with every message when one exists.
        if(chatContext != null) {
            urlRequest.params.put("context", chatContext);
        }

        if(null != liveChatContext) {
            urlRequest.params.put("live_chat_context", liveChatContext);
        }

        // In live chat, waiting placeholders are cleared and none is added. Otherwise
        // live_chat_context is removed and a placeholder is added. For example, if a
        // live_chat_context is still held while not in live chat, it is first put and then
        // removed, so it is sent only in live chat.
        if (isLiveChat) {
            clearAllPlaceholders();
            if(null != liveChatContext) {
                urlRequest.params.put("live_chat_context", liveChatContext);
            }
        } else {
            urlRequest.params.remove("live_chat_context");
            setPlaceholderChatBubble();
        }
    }

    @SuppressWarnings("Duplicates")
    private ChatBubble findLastPlaceholderBubble() {
        // Scans backward, so the newest placeholder is returned; null when none exists.
        for (int i = screenItemsContainer.getChildCount()-1; i>=0; i--) {
            View v = screenItemsContainer.getChildAt(i);
            if (!(v instanceof ChatBubble)) continue;
            ChatBubble last = ((ChatBubble)v);
            if (last.isPlaceholder())
                return last;
        }
        return null;
    }

    @SuppressWarnings("Duplicates")
    private void clearAllPlaceholders() {
        for (int i =0; i< screenItemsContainer.getChildCount();i++) {
            View v = screenItemsContainer.getChildAt(i);
            if (!(v instanceof ChatBubble)) continue;
            ChatBubble last = ((ChatBubble)v);
            if (last.isPlaceholder()) {
                screenItemsContainer.removeView(last);
                // Removing a child shifts the later ones down one index, so i steps back. With
                // [P1, P2], P1 is removed at 0, i returns to 0, and P2, now at index 0, is removed
                // too.
                i--;
            }
        }
    }

    public ChatBubble setPlaceholderChatBubble() {
        // Each call overwrites the id and field, so only the newest placeholder can be matched by
        // a reply; the UUID object itself is put into the request params.
        placeholderBubbleId = UUID.randomUUID();
        urlRequest.params.put("response_field_id", placeholderBubbleId);
        responsePlaceholderField = new Field();
        responsePlaceholderField.type = "chatBubble";
        responsePlaceholderField.color = placeholderBackground;
        createViewForField(screenItemsContainer, ViewGroup.LayoutParams.MATCH_PARENT, responsePlaceholderField);
        // The cast relies on createViewForField producing a ChatBubble for the "chatBubble" type.
        ChatBubble view = (ChatBubble)responsePlaceholderField.view;
        view.setPlaceholder(placeholderColor);
        return view;
    }

    // Returns boolean indicating whether a chip was activated
    private boolean deactivateSuggestionChips(String message) {
        // Only the last SuggestionChips child is consulted: the loop returns whatever its activate
        // gives, without looking at earlier chip groups.
        if (message == null || message.isEmpty()) return false;
        for (int i = screenItemsContainer.getChildCount()-1; i>=0; i--) {
            View v = screenItemsContainer.getChildAt(i);
            if (!(v instanceof SuggestionChips)) continue;
            SuggestionChips chips = ((SuggestionChips)v);
            return chips.activate(message);
        }
        return false;
    }

    private void removePlaceholderFieldIfPresent() {
        if (responsePlaceholderField == null) return;
        // If the view is no longer attached, for example after clearAllPlaceholders, the method
        // returns early and keeps the field and the id.
        int index = screenItemsContainer.indexOfChild(responsePlaceholderField.view);
        if (index == -1) return;
        screenItemsContainer.removeView(responsePlaceholderField.view);
        responsePlaceholderField = null;
        placeholderBubbleId = null;
    }

    @Override
    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error) {
        super.actionFailureCompletion(error);
        // After a failed request the pending placeholder is removed so no empty bubble is left.
        removePlaceholderFieldIfPresent();
    }

    @SuppressWarnings("Duplicates")
    @Override
    public void actionSuccessCompletion(URLResponse responseHandler) {
        super.actionSuccessCompletion(responseHandler);
        // A reply without fields removes the placeholder only outside live chat; in live chat it
        // stays in place.
        if (!responseHandler.hasFields()) {
            if (!isLiveChat) removePlaceholderFieldIfPresent();
            return;
        }

        // Reset so a live chat context is kept only if this reply carries one.
        liveChatContext = null;

        boolean newLiveChatState = false;

        // Clears lastBotResponse once if any field is a chatBubble, so a reply made only of other
        // views keeps the previous read-out set.
        for (int i = 0; i < responseHandler.responseFields.size(); i++) {
            final Field field = responseHandler.responseFields.get(i);
            if (field.type.equals("chatBubble")) {
                lastBotResponse.clear();
                break;
            }
        }

        for (int i = 0; i < responseHandler.responseFields.size(); i++) {
            Field field = responseHandler.responseFields.get(i);

            Object obj = Misc.fieldDataObject(field, "context");
            if (obj instanceof JSONObject) {
                this.chatContext = (JSONObject)obj;
            }
            obj = Misc.fieldDataObject(field, "live_chat_context");
            if (obj instanceof JSONObject) {
                liveChatContext = (JSONObject)obj;
                // When several fields carry live_chat_context, the last one decides the new live
                // chat state and the sequence.
                newLiveChatState = liveChatContext.optBoolean("is_live_chat");
                sequence = liveChatContext.optInt("sequence");
            }

            obj = Misc.fieldDataObject(field, "response_field_id");
            String id = (obj instanceof String) ? (String)obj : null;

            // All five tests must hold. For example, a placeholder sent with id "abc" is filled by
            // a field whose response_field_id is "abc" and whose type is "chatBubble"; a different
            // id or type appends a new view instead.
            boolean shouldReplacePlaceholder = true;
            shouldReplacePlaceholder = shouldReplacePlaceholder && responsePlaceholderField != null;
            shouldReplacePlaceholder = shouldReplacePlaceholder && id != null;
            shouldReplacePlaceholder = shouldReplacePlaceholder && placeholderBubbleId != null;
            shouldReplacePlaceholder = shouldReplacePlaceholder && placeholderBubbleId.toString().equals(id);
            shouldReplacePlaceholder = shouldReplacePlaceholder && responsePlaceholderField.type.equals(field.type);

            if (shouldReplacePlaceholder) {
                placeholderBubbleId = null;
                if(speakOutEnabled){
                    speakTextOut(field.title);
                }
                if (field.params.contains("TDFieldOptionDismissKeyboard")) {
                    Misc.hideSoftKeyboard(activity);
                }
                ChatBubble bubble = (ChatBubble) responsePlaceholderField.view;
                bubble.setField(field);
                // Switches to the placeholder's field so the display step below uses the bubble
                // already on screen.
                field = responsePlaceholderField;
                responsePlaceholderField = null;
                lastBotResponse.add(bubble);
            } else {
                // A field that does not match drops any pending placeholder and is appended as a
                // new view.
                removePlaceholderFieldIfPresent();
                createViewForField(screenItemsContainer, ViewGroup.LayoutParams.MATCH_PARENT, field);
                if(field.view instanceof ChatBubble){
                    if(speakOutEnabled){
                        speakTextOut(field.title);
                    }
                    ChatBubble bubble = (ChatBubble)field.view;
                    bubble.alignWithPlaceholder = true;
                    lastBotResponse.add(bubble);
                }
            }
            if(field.view instanceof ChatBubble){
                displayChatBubble((ChatBubble)field.view);
            }
        }
        // Speech is turned off on the step from bot chat into live chat; isLiveChat still holds
        // the old state here because it is updated only after this check.
        if (!isLiveChat && newLiveChatState && speakOutEnabled) {
            Logger.TDLogI(this," user switched to live chat while TTS was enabled.");
            disableTTS();
        }

        isLiveChat = newLiveChatState;

        // Notifies only in live chat, while the main activity is not resumed and an activity
        // helper exists.
        if (isLiveChat && !MainActivity.isMainActResumed && (ApiInstance.activityHelper != null))
            createMessageNotification(null);
    }

    private void createMessageNotification(String message) {
        // Title and text come from screen data; a null message falls back to the
        // background_message_notification_message value.
        try {
            Object objMessageTitle = Misc.screenDataObject(screenData,"background_message_notification_title");
            String notificationHeader = (objMessageTitle instanceof String) ? (String) objMessageTitle : null;

            if (null == message) {
                Object objMessageText = Misc.screenDataObject(screenData,"background_message_notification_message");
                message = (objMessageText instanceof String) ? (String) objMessageText : null;
            }

            // The target activity is looked up by name; if that class is absent, the exception is
            // caught and no notification is posted.
            Class headerClass = Class.forName("com.gardafen.members.AppMainActivity");
            Notification mainNotification = ApiInstance.activityHelper.createNotification(notificationHeader, message,mainAct, headerClass, null, false,"NOTIFICATION_CHANNEL_ID_USER_SESSION");
            // Assigning rather than OR-ing leaves FLAG_AUTO_CANCEL as the only flag.
            mainNotification.flags = Notification.FLAG_AUTO_CANCEL;
            NotificationManager mNotificationManager = (NotificationManager) mainAct.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 2 makes each new notification replace the previous one with that id.
            mNotificationManager.notify(2, mainNotification);
        }catch(ClassNotFoundException e){
            // no class
        }
    }

    @Override
    public void onStart(@NonNull ScreenActivityType navigationType, @Nullable HashMap<ScreenTransitionDataKey, Object> transitionData) {
        super.onStart(navigationType,transitionData);
        if(!initialized) {
            // Passed only to the first bubble shown, because it is set to null after the first
            // use, so the keyboard is forced open once.
            Runnable bubbleStart = ()->{
                InputMethodManager imm = (InputMethodManager) mainAct.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            };

            // Bubbles already in the container are shown and added to lastBotResponse; when
            // several hold a context, the last one wins.
            for (int i=0; i<screenItemsContainer.getChildCount(); i++) {
                View v = screenItemsContainer.getChildAt(i);
                if (!(v instanceof ChatBubble)) continue;
                ChatBubble existingBubble = ((ChatBubble)v);
                Field field = existingBubble.getField();
                Object obj = Misc.fieldDataObject(field, "context");
                if (obj instanceof JSONObject) {
                    chatContext = (JSONObject)obj;
                }
                lastBotResponse.add(existingBubble);
                existingBubble.show(bubbleStart);
                bubbleStart = null;
                initialized = true;
            }
        }
        // Focus and the white backgrounds are applied on every start, not only the first.
        chatPrompt.requestFocusFromTouch();
        chatPrompt.requestFocus();
        navigationController.getProgressBar().setBackgroundColor(Color.WHITE);
        footerItemsContainer.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen shuts down the speech engine, not just the current utterance.
        if(speakOutEnabled){
            disableTTS();
        }
        Misc.hideSoftKeyboard(mainAct);
    }

    @SuppressWarnings("Duplicates")
    @Override
    public void onActivityPaused() {
        super.onActivityPaused();
        Misc.hideSoftKeyboard(mainAct);
    }

    @Override
    public void onStartPopTransition() {
        super.onStartPopTransition();
        // Polling stops first; in live chat the exit action is sent with the live chat context,
        // but only when both that context and exit_action exist.
        stopChatPollingService();
        if (isLiveChat) {
            Object obj = Misc.screenDataObject(screenData,"exit_action");
            JSONObject exitActionJSON = (obj instanceof JSONObject) ? (JSONObject) obj : null;
            if ((null != liveChatContext) && (null != exitActionJSON)) {
                urlRequest.params.put("live_chat_context", liveChatContext);
                Action action = ScreenParser.parseAction(exitActionJSON);
                handleAction(action, null);
            }
        }

        if(speakOutEnabled){
            disableTTS();
        }
        Misc.hideSoftKeyboard(mainAct);
    }

    @Override
    public void onCloseButtonPressed(Runnable action) {
        // In live chat, closing waits for the exit confirmation; otherwise the action runs at
        // once.
        if (isLiveChat)
            showLiveChatExitAlertView(action);
        else
            action.run();
    }

    @Override
    public void onBackButtonPressed(Runnable action) {
        if (isLiveChat)
            showLiveChatExitAlertView(action);
        else
            action.run();
    }

    private void showLiveChatExitAlertView(Runnable action) {
        // All four strings must be present, or the action runs at once without a dialog.
        Object obj = Misc.screenDataObject(screenData,"exit_confirmation_title");
        String title = obj instanceof String ? (String)obj : null;

        obj = Misc.screenDataObject(screenData,"exit_confirmation_message");
        String message = obj instanceof String ? (String)obj : null;

        obj = Misc.screenDataObject(screenData,"exit_confirmation_button_ok");
        String okButton = obj instanceof String ? (String)obj : null;

        obj = Misc.screenDataObject(screenData,"exit_confirmation_button_cancel");
        String cancelButton = obj instanceof String ? (String)obj : null;

        if (title == null || message == null || okButton == null || cancelButton == null) {
            action.run();
            return;
        }

        obj = Misc.screenDataObject(screenData,"exit_confirmation_button_ok_button_color");
        // The OK button color falls back to "blue" when none is set.
        String color = obj instanceof String ? (String)obj : "blue";

        ArrayList<Field> buttons = new ArrayList<>();

        Field ok = new Field();
        ok.title = okButton;
        ok.color = color;
        ok.image = "icn-ok";
        // Only the OK button goes in the list; the cancel text is passed separately, and OK
        // dismisses the alert before running the action.
        ok.clickActionListener = field -> {
            mainAct.dismissAlertView(true);
            action.run();
        };

        buttons.add(ok);

        mainAct.showAlertView(title, null, message, cancelButton, buttons, false,null);
    }

    public void onNoResponse() {
        displayErrorMessageBubble("message_no_response");
    }

    public void onNetworkFailure() {
        displayErrorMessageBubble("message_no_connection");
    }

    private void displayErrorMessageBubble(String fieldName){
        // Leaves live chat and clears placeholders before showing the error; nothing is shown
        // unless the screen data entry is a JSON object.
        isLiveChat = false;
        liveChatContext = null;
        clearAllPlaceholders();
        Object obj = Misc.screenDataObject(screenData,fieldName);
        JSONObject fieldJSONObject = (obj instanceof JSONObject) ? (JSONObject) obj : null;
        if (obj instanceof JSONObject) {
            Field field = ScreenParser.parseField(fieldJSONObject,null,false,null,null);
            if (!MainActivity.isMainActResumed && (ApiInstance.activityHelper != null))
                createMessageNotification(field.title);
            createViewForField(screenItemsContainer, ViewGroup.LayoutParams.MATCH_PARENT, field);
            if (field.view instanceof ChatBubble) {
                displayChatBubble((ChatBubble)field.view);
            }
        }
    }

    @Override
    protected void chatAgentTypingAction(Action action) {
        // A value of -1 schedules nothing. For example, "5" adds a placeholder if none exists and
        // clears all placeholders 5000 ms later unless another typing action resets the timer.
        int durationSeconds = Misc.parseInt(action.value);
        if (durationSeconds != -1) {
            ChatBubble placeholder = findLastPlaceholderBubble();
            if (placeholder == null) {
                setPlaceholderChatBubble();
                scrollDown();
            }
            setLiveChatPlaceholderExpirationAction(durationSeconds);
        }
    }

    public void setLiveChatPlaceholderExpirationAction(int expirationDelayInSeconds) {
        // Clearing every pending callback first means only the latest delay applies; the delay is
        // the seconds times 1000 milliseconds.
        liveChatPlaceholderHandler.removeCallbacksAndMessages(null);
        liveChatPlaceholderHandler.postDelayed(() -> clearAllPlaceholders(), (expirationDelayInSeconds*1000));
    }
}
