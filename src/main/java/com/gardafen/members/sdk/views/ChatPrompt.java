/*
 * Builds the chat input bar: a text field, a round button that is either a microphone or a send
 * button, an optional attachment button, an optional custom send button and a translucent mask for
 * the disabled state, all stacked in one FrameLayout. The text watcher switches the round button
 * between mic and send as the field fills or empties. Tapping it in mic mode asks for record-audio
 * permission, fades the field out and starts the platform speech recognizer. Recognizer callbacks
 * scale the mic, mirror partial transcripts and submit the first final result through the listener
 * set with setOnSubmitListener, after which the field fades back in.
 */
package com.gardafen.members.sdk.views;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ChatViewController;
import com.gardafen.members.sdk.controllers.PhotoModalViewController;
import com.gardafen.members.sdk.controllers.shared.BaseChatViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.DimensionUtils;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.PhotoHandler;
import com.gardafen.members.sdk.utils.extensions.StringUtils;
import com.gardafen.members.sdk.views.chat.MessagingSendButton;

import java.util.List;

/**
 * Children are added in the order separator, edit text, speech mirror, round button, touch area
 * and disable mask, with the mic indicator, attachment and custom buttons added later; later
 * children draw on top and get touches first, so the mask relies on its translationZ to stay above
 * them.
 */
public class ChatPrompt extends FrameLayout {

    /**
     * Default round button; in mic mode a tap starts speech input, otherwise it submits the typed
     * text. It is hidden once a custom send button replaces it.
     */
    private SendIcon submitButton;
    /**
     * Null until setCustomSubmitButton runs. Once set, with the round button GONE, the text
     * watcher enables or disables it instead of switching mic mode.
     */
    private View   messagingSendButton;
    private MicIndicator micIndicator;

    private TextView           speechInputMirror;
    private SpeechRecognizer   speechRecognizer;

    @Nullable
    private ImageView attachmentButton;

    /**
     * The one fade animator in flight; each fade cancels a running one first and sets this back to
     * null when it ends.
     */
    private ValueAnimator      va;
    private Runnable           onMicEnabledRunnable;
    private OnSubmitListener   submitListener;

    /**
     * Pixel sizes scaled by ApiInstance.density, e.g. density 2 gives a 50px button, a 10px button
     * margin and a 16px vertical margin.
     */
    private int      submitButtonSize;
    private int      editTextVerticalMargin;
    private int      submitButtonMargin;
    private FrameLayout.LayoutParams submitButtonLayoutParams, editTextLayoutParams;

    private boolean  isAnimating;
    /**
     * True from startListening until showInputField runs, so taps are ignored while listening and
     * showInputField restores the field once per session.
     */
    private boolean  speechRecognizerActive;

    private ChatPromptEditText editText;
    private BaseChatViewController chatVC;
    private MainActivity mainAct;

    private View disableMaskView;

    public void setOnMicEnabledListener(Runnable r){
        onMicEnabledRunnable = r;
    }

    public void setEditTextStrokeColor(int color){
        editText.setStrokePaintColor(color);
    }
    public void setEditTextHintColor(int color){
        editText.setHintTextColor(color);
    }
    public void setEditTextBackgroundColor(int color){
        editText.setBackgroundFillColor(color);
    }

    public View getMessagingSendButton() {
        return messagingSendButton;
    }

    @Nullable
    public ImageView getAttachmentButton() {
        return attachmentButton;
    }

    public interface OnSubmitListener {
        void onSubmit(String text);
    }

    /**
     * Text shown in the speech mirror before partial results arrive, and put back after each
     * session.
     */
    private String SPEECH_INPUT_PROMPT = ApiInstance.activityHelper.getLocalizedString("Say your message...");

    /**
     * Order matters: the button size and margins must be set before setSubmitButton and
     * setTouchArea read them, and editTextLayoutParams must exist before setSubmitButton copies
     * its right margin.
     */
    public ChatPrompt(@NonNull MainActivity mainAct, String hintText, BaseChatViewController chatVC) {
        super(mainAct);

        this.mainAct = mainAct;
        this.chatVC = chatVC;

        addView(ChatViewController.getSeparatorView(mainAct));

        submitButtonSize = Math.round(25 * ApiInstance.density);
        submitButtonMargin = Math.round(5 * ApiInstance.density);

        editText = new ChatPromptEditText(mainAct, hintText);
        addView(editText);
        // The watcher is detached while the recognizer listens and attached again in
        // showInputField.
        editText.addTextChangedListener(tw);

        int hv = Math.round(8 * ApiInstance.density);
        int horizontalMargin = getHorizontalMargin();

        editTextVerticalMargin = hv;

        editTextLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // Both sides start at 14dp; the left margin is later replaced by the attachment button
        // width, the right by a custom send button width.
        editTextLayoutParams.setMargins(horizontalMargin, 0, horizontalMargin, 0);
        editText.setLayoutParams(editTextLayoutParams);

        setSpeechInputMirror();
        setSubmitButton();
        setSpeechRecognizer();

        // intent passed to the speech recognizer
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                mainAct.getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);


        // Ignored while listening. In mic mode, speech starts only after the permission check
        // succeeds; otherwise the text is submitted and the field cleared, which the watcher turns
        // back into mic mode.
        submitButton.setOnClickListener(v -> {

            if (speechRecognizerActive) return;

            if (submitButton.isInMicMode()) {

                checkPermissions(() -> {

                    ((ChatViewController) chatVC).stopTTS();
                    // The fade-out starts first, the recognizer is started and flagged, and the
                    // watcher is detached so text changes cannot flip the mic mode until
                    // showInputField.
                    hideInputField();
                    speechRecognizer.startListening(intent);
                    speechRecognizerActive = true;
                    editText.removeTextChangedListener(tw);
                    Misc.hideSoftKeyboard(mainAct);
                }, () -> {
                    // Permission refusal shows a localized error built as "Error: Microphone
                    // permission denied".
                    mainAct.showError(
                            ApiInstance.activityHelper.getLocalizedString("Error")
                            + ": "
                            + ApiInstance.activityHelper.getLocalizedString("Microphone permission denied")
                    );
                });
            } else {
                submitListener.onSubmit(editText.getText().toString());
                editText.setText("");
            }
        });
        setTouchArea();
        setDisableMaskView();
    }

    /**
     *  Touch area around the send button that forwards touches to it
     */

    private class TouchArea extends View {

        public TouchArea(Context c) {
            super(c);
        }

        /**
         * Every touch event is handed to the round button, so presses in the padding around the
         * small icon still work.
         */
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            return submitButton.onTouchEvent(e);
        }
    }

    /**
     * Adds a transparent square that enlarges the round button's hit area.
     */
    private void setTouchArea() {

        View touchArea = new TouchArea(mainAct);

        // Side is button size plus twice both margins; at density 2 that is 50 + 2 * (10 + 16) =
        // 102px, anchored bottom right.
        int hv = submitButtonMargin + editTextVerticalMargin;
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(submitButtonSize + hv * 2, submitButtonSize + hv * 2);

        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        touchArea.setLayoutParams(lp);
        addView(touchArea);
    }

    /**
     *  Mic indicator. Animates on mic active.
     */

    private void setMicIndicator() {
        // A new indicator is created for each listening session; showInputField removes it again.
        micIndicator = new MicIndicator(mainAct, submitButton);
        int margin = Math.round(15 * ApiInstance.density);
        // The indicator is 30dp wider than the button and its right margin is 15dp smaller, so it
        // extends 15dp past the button on both sides; at density 2 it is 110px wide.
        LayoutParams lp = new LayoutParams(submitButtonSize + 2 * margin, submitButtonSize);
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        lp.bottomMargin = submitButtonMargin + editTextVerticalMargin;
        lp.rightMargin = submitButtonLayoutParams.rightMargin - margin;
        micIndicator.setLayoutParams(lp);
        addView(micIndicator);
    }

    /**
     * The default configuration is assigned before the button is built, so the provider returns it
     * on every click.
     */
    public void addAttachmentButton() {
        defaultConfiguration = new PhotoHandler.PhotoHandlerConfiguration(
                true, true, true, null);
        addAttachmentButton(
                this::presentPhotoEditScreen,
                null,
                R.drawable.icn_attachment,
                this::getDefaultConfiguration
        );
    }

    /**
     * Stays null unless the no-argument addAttachmentButton has run.
     */
    private PhotoHandler.PhotoHandlerConfiguration defaultConfiguration = null;
    private PhotoHandler.PhotoHandlerConfiguration getDefaultConfiguration(){
        return defaultConfiguration;
    }

    /**
     * Adds and initializes an image view and the {@code PhotoHandler } for the attachment button
     * @param photoOnReady Photo on ready callback
     * @param errorCallback error callback. can be null
     * @param imageResource drawable id
     * @param pr provides a new configuration for another upload call
     */
    public void addAttachmentButton(@NonNull PhotoHandler.OnPhotoReady photoOnReady,
            @Nullable  PhotoHandler.OnError errorCallback,
                       int imageResource,
                       PhotoHandler.ConfigurationProvider pr) {

        // One handler per button; each click fetches a fresh configuration from the provider and
        // passes it to updateUploadOptions.
        PhotoHandler photoHandler = new PhotoHandler(mainAct, photoOnReady, errorCallback);
        attachmentButton = new ImageView(this.getContext());
        attachmentButton.setImageResource(imageResource);
        attachmentButton.setContentDescription(StringUtils.localized("Attachment"));
        DimensionUtils dimensionUtils = DimensionUtils.INSTANCE;
        int padding = dimensionUtils.dpResToPx(getContext(), R.dimen.spacing_16);
        int side = dimensionUtils.dpResToPx(getContext(), R.dimen.attachment_button_size);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(side, side);
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;

        attachmentButton.setPadding(padding, padding, padding, padding);
        attachmentButton.setLayoutParams(params);

        addView(attachmentButton);

        attachmentButton.setOnClickListener(
                v -> photoHandler.updateUploadOptions(pr.getConfiguration())
        );

        // Set GONE first so showAttachmentButton passes its visibility guard and moves the edit
        // text over.
        attachmentButton.setVisibility(GONE);
        showAttachmentButton();
    }

    /**
     * Does nothing without a button or if already shown. Measuring with UNSPECIFIED gives the
     * width before layout, and that width becomes the edit text's left margin, e.g. a 48px button
     * gives a 48px margin.
     */
    public void showAttachmentButton() {

        if (attachmentButton == null) return;
        if (attachmentButton.getVisibility() == VISIBLE) return;

        attachmentButton.setVisibility(VISIBLE);
        attachmentButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        editTextLayoutParams.leftMargin = attachmentButton.getMeasuredWidth();
        editText.setLayoutParams(editTextLayoutParams);
    }

    /**
     * Restores the 14dp left margin from getHorizontalMargin.
     */
    public void hideAttachmentButton() {

        if (attachmentButton == null) return;
        if (attachmentButton.getVisibility() == GONE) return;

        attachmentButton.setVisibility(GONE);
        editTextLayoutParams.leftMargin = getHorizontalMargin();
        editText.setLayoutParams(editTextLayoutParams);
    }

    /**
     * Reaches messagingSendButton and speechInputMirror without null checks, so it expects
     * setCustomSubmitButton to have run. Unlike setEnabled(false), it does not show the mask.
     */
    public void disableChatPrompt() {
        this.messagingSendButton.setEnabled(false);
        this.speechInputMirror.setEnabled(false);
        if (this.attachmentButton != null)
            this.attachmentButton.setEnabled(false);
        this.editText.setEnabled(false);
        this.submitButton.setEnabled(false);
        this.editText.setText("");
        setEditTextBackgroundColor(Color.TRANSPARENT);
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    /**
     *  Edit photo screen is presented as a modal
     *  with a reference to this {@code ChatPrompt} instance in custom data map
     */

    private void presentPhotoEditScreen(Photo p) {

        // Returns silently when no screen with that name exists.
        Screen modalEditScreen = ApiInstance.data.getScreenByName("QuickBloxPhotoModal");
        if (modalEditScreen == null) return;

        // The photo and this prompt go into the screen's data map so the modal controller can read
        // both.
        modalEditScreen.data.put("photo_data", p);
        modalEditScreen.data.put("photo_modal_action_data", this);

        PhotoModalViewController photoEditVC = new PhotoModalViewController();
        photoEditVC.screenData = modalEditScreen;
        photoEditVC.photoUuid = p.uuid;

        NavigationController nc = mainAct.navigationController;

        // When a modal with its own navigation controller is already presented, the edit screen
        // stacks on that one; otherwise the activity's root controller shows it.
        if ( nc.presentedViewController != null &&
             nc.presentedViewController.navigationController != null) {

            nc.presentedViewController.navigationController.showModalScreen(photoEditVC, null);
        } else {
            nc.showModalScreen(photoEditVC, null);
        }
    }

    /**
     *  Set up the speech recognizer and its listeners
     */

    private void setSpeechRecognizer() {

        // Created here from the constructor and again in onAttachedToWindow after
        // onDetachedFromWindow destroyed it.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(mainAct);
        speechRecognizer.setRecognitionListener(new RecognitionListener() {

            @Override
            public void onBeginningOfSpeech() {}

            @Override
            public void onBufferReceived(byte[] buffer) {}

            @Override
            public void onEvent(int eventType, Bundle params) {}

            @Override
            public void onReadyForSpeech(Bundle params) {}

            @Override
            public void onRmsChanged(float rmsdB) {
                // The sound level drives the mic icon scale while listening.
                submitButton.setMicScale(rmsdB);
            }

            @Override
            public void onEndOfSpeech() {
                // Both end of speech and errors restore the field; the speechRecognizerActive
                // guard keeps this to one restore per session.
                showInputField();
            }

            @Override
            public void onError(int error) {
                showInputField();
            }

            @Override
            public void onResults(Bundle results){
                   // Only the first entry of the list is submitted, then the mic-enabled callback
                   // runs; the field is cleared even when the list is empty or null.
                   List<String> data =
                            results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                   if (data != null && data.size() > 0) {
                       String str = data.get(0);
                       submitListener.onSubmit(str);
                       onMicEnabledRunnable.run();
                   }
                   editText.setText("");
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                // Each partial transcript replaces the mirror text; empty or null lists leave it
                // unchanged.
                List<String> data =
                        partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (data != null && data.size() > 0) {
                    String str = data.get(0);
                    speechInputMirror.setText(str);
                }
            }
        });
    }

    private void setSubmitButton() {
        submitButton = new SendIcon(mainAct, chatVC);
        submitButton.setContentDescription(StringUtils.localized("Send"));
        // The button sits bottom right, raised by both margins.
        submitButtonLayoutParams = new LayoutParams(submitButtonSize, submitButtonSize);
        submitButtonLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        submitButtonLayoutParams.bottomMargin = submitButtonMargin + editTextVerticalMargin;
        // At this point the edit text right margin is still 14dp, so at density 2 the right margin
        // is 10 + 28 = 38px.
        submitButtonLayoutParams.rightMargin = submitButtonMargin + editTextLayoutParams.rightMargin;
        submitButton.setLayoutParams(submitButtonLayoutParams);
        // Starts in mic mode because the field is empty.
        submitButton.setMicMode(true);
        addView(submitButton);
    }

    /**
     * Sets a Custom Send Button instead of the default one.
     * This button should extend `MessagingSendButton`
     * @param customSendButton Custom view for the send button.
     */
    public void setCustomSubmitButton(View customSendButton) {
        // With the round button GONE and this field set, the watcher enables or disables this
        // button instead.
        submitButton.setVisibility(GONE);
        messagingSendButton = customSendButton;

        messagingSendButton.setContentDescription(StringUtils.localized("Send message"));

        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
        messagingSendButton.setLayoutParams(layoutParams);

        messagingSendButton.setOnClickListener(v -> {
            if (submitListener != null) {
                submitListener.onSubmit(editText.getText().toString());
                editText.setText("");
            }
        });

        // The measured width becomes the edit text's right margin so text does not run under the
        // button.
        messagingSendButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        editTextLayoutParams.rightMargin = messagingSendButton.getMeasuredWidth();

        addView(messagingSendButton);
    }

    /**
     * Runs in one of two modes depending on whether a custom send button has replaced the round
     * one.
     */
    private TextWatcher tw = new TextWatcher(){

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if(messagingSendButton != null && submitButton.getVisibility()==View.GONE) {
                // Input is trimmed first, so whitespace-only text such as "   " counts as empty.
                if (s.toString().trim().isEmpty()) {
                    messagingSendButton.setEnabled(false);
                } else {
                    messagingSendButton.setEnabled(true);
                }
            } else if (s.toString().trim().isEmpty()) {
                submitButton.setMicMode(true);
            } else {
                submitButton.setMicMode(false);
            }
        }

    };

    /**
     * Shows the prompt and then the live transcript while listening; it stays INVISIBLE, not GONE,
     * so it keeps its place in layout.
     */
    private void setSpeechInputMirror() {

        speechInputMirror = new TextView(mainAct);
        speechInputMirror.setTextColor(Color.BLACK);
        speechInputMirror.setText(this.SPEECH_INPUT_PROMPT);

        LayoutParams layoutParams =
            new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Insets are 15dp top and bottom, 27dp left and 60dp right.
        layoutParams.topMargin = Math.round(15 * ApiInstance.density);
        layoutParams.leftMargin = Math.round(27 * ApiInstance.density);
        layoutParams.rightMargin = Math.round(60 * ApiInstance.density);
        layoutParams.bottomMargin = Math.round(15 * ApiInstance.density);
        speechInputMirror.setLayoutParams(layoutParams);
        addView(speechInputMirror);
        speechInputMirror.setVisibility(INVISIBLE);
    }

    /**
     * Full-size overlay shown by setEnabled(false). Being clickable, it consumes taps meant for
     * the views below; being hidden from accessibility, screen readers skip it.
     */
    private void setDisableMaskView(){
        disableMaskView = new FrameLayout(getContext());
        LayoutParams layoutParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        disableMaskView.setLayoutParams(layoutParams);
        disableMaskView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white_60p));
        disableMaskView.setClickable(true);
        disableMaskView.setFocusable(false);
        // Maximum translation Z keeps it above children added later, such as the attachment or
        // custom send button.
        disableMaskView.setTranslationZ(Float.MAX_VALUE);
        disableMaskView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        disableMaskView.setVisibility(GONE);
        addView(disableMaskView);
    }

    /**
     * checkSelfPermission needs API 23; checkPermissions only calls this after its SDK check.
     */
    @SuppressLint("NewApi")
    public boolean hasMicPermission() {
        return mainAct.checkSelfPermission
                (Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Before API 23 the permission is granted at install, so onSuccess runs at once; it also runs
     * at once when the permission is already held.
     */
    private void checkPermissions(final Runnable onSuccess, final Runnable onFailure) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onSuccess.run(); return;
        }

        if ( hasMicPermission() ) { onSuccess.run(); return; }

        // While another request is running, neither callback runs and the tap has no effect.
        if (mainAct.permissionRequestInProgress()) return;

        // Both activity flags are raised for the duration of the request and cleared in the result
        // callback.
        mainAct.doNotShowPinPrompt = true;
        mainAct.permissionFlag = true;

        mainAct.setOnRequestPermissionResultCallback((requestCode, permissions, grantResults) -> {
            mainAct.doNotShowPinPrompt = false;
            mainAct.permissionFlag = false;
            // Results are handled only for the same request code passed to requestPermissions
            // below; every returned result must be granted for onSuccess to run.
            if (requestCode == 28469) {
                boolean allGranted = true;
                for (int code : grantResults)
                    allGranted &= code == PackageManager.PERMISSION_GRANTED;
                if (allGranted) onSuccess.run();
                else onFailure.run();
            }
        });

        mainAct.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                28469
        );
    }

    public void setOnSubmitListener(OnSubmitListener l) {
        submitListener = l;
    }

    /**
     * Cancels any running fade, shows the mirror and the mic indicator, then over 300ms fades the
     * edit text alpha from 1 to 0.2 while the mirror rises from 0 to 0.8.
     */
    private void hideInputField() {
        if (va != null && va.isRunning()) va.cancel();
        speechInputMirror.setVisibility(VISIBLE);
        setMicIndicator();

        va = ValueAnimator.ofFloat(1, 0.2f);
        va.setDuration(300);
        va.start();
        isAnimating = true;

        va.addUpdateListener(animation -> {
            Float value = (Float) animation.getAnimatedValue();
            editText.setAlpha(value);
            speechInputMirror.setAlpha(1 - value);
        });

        va.addListener(new Animator.AnimatorListener() {

            public void onAnimationStart(Animator animation) {
            }

            public void onAnimationRepeat(Animator animation) {
            }

            // The edit text becomes INVISIBLE only after a fade finishes normally.
            public void onAnimationEnd(Animator animation) {
                editText.setVisibility(INVISIBLE);
                isAnimating = false;
                va = null;
            }

            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    /**
     * Returns unless listening, so calls from end of speech, error and detach restore the field at
     * most once.
     */
    private void showInputField() {
        if (!speechRecognizerActive) return;
        if (va != null && va.isRunning()) va.cancel();
        speechRecognizerActive=false;
        micIndicator.stopShadeAlphaAnim();
        editText.addTextChangedListener(tw);

        // Reverses hideInputField: the edit text goes from 0 to 1 alpha over 300ms, the mirror
        // from 1 to 0.
        va = ValueAnimator.ofFloat(0, 1);
        editText.setVisibility(VISIBLE);
        submitButton.resetMicScale();
        submitButton.setShadeAlpha(0);
        // The indicator is removed only when it is still a child.
        int index = indexOfChild(micIndicator);
        if (index != -1) removeView(micIndicator);

        va.setDuration(300);
        va.start();
        isAnimating = true;

        va.addUpdateListener(animation -> {

            float value = (Float) animation.getAnimatedValue();
            editText.setAlpha(value);
            speechInputMirror.setAlpha(1 - value);
        });

        va.addListener(new Animator.AnimatorListener() {

            public void onAnimationStart(Animator animation) {
            }

            public void onAnimationRepeat(Animator animation) {
            }

            // Once visible again, the mirror gets back its prompt text and this layout requests
            // focus.
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
                va = null;
                speechInputMirror.setVisibility(INVISIBLE);
                speechInputMirror.setText(SPEECH_INPUT_PROMPT);

                requestFocus();
            }

            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    /**
     * Applies to direct children only; any MessagingSendButton child is enabled only when the
     * field has text.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        for(int i = 0; i < this.getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof MessagingSendButton) {
                view.setEnabled(enabled && !TextUtils.isEmpty(this.editText.getText()));
            } else {
                view.setEnabled(enabled);
            }
        }

        // Disabling shows the mask and blocks focus for all descendants; enabling undoes both.
        if (enabled) {
            disableMaskView.setVisibility(GONE);
            this.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        } else {
            disableMaskView.setVisibility(VISIBLE);
            this.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebuilds the recognizer destroyed on detach.
        if (speechRecognizer == null) setSpeechRecognizer();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (speechRecognizer != null) {
            // The recognizer is destroyed and cleared before showInputField resets the UI if a
            // session was running.
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        showInputField();
    }

    /**
     * 14dp in pixels, e.g. 28px at density 2.
     */
    private int getHorizontalMargin() {
        return Math.round(14 * ApiInstance.density);
    }

    /**
     * Read from a dimension resource, not scaled by ApiInstance.density.
     */
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(R.dimen.gardafen_chat_prompt_bottom_padding);
    }

}
