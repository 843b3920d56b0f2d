/*
 * Drives a four-digit PIN numpad that creates, confirms, checks or changes a user's PIN, and can
 * offer or run fingerprint sign-in. Digit taps go through pinButtonsListener into pinNumber and
 * then pinConfirmationNumber. A full first entry either moves to confirmation (first-time setup or
 * isSettingNew) or, after ACTION_DELAY, goes to checkPinNumber, which accepts, switches to new-PIN
 * mode or counts a failure in requestUserToTryAgain. A matching confirmation is saved by
 * savePinNumber, which then dismisses, offers fingerprint sign-in or advances. blockPinPad gates
 * input while header fades and delayed checks run. setupScreenWithData must run before
 * onSizeChanged, because it builds pinInputIcons and the numpad that onSizeChanged lays out.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.DataManager;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FingerprintUiHelper;
import com.gardafen.members.sdk.utils.KeyStoreUtils;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormTextLabelTextView;
import com.gardafen.members.sdk.views.PinButtonDrawable;
import com.gardafen.members.sdk.views.PinInputIcons;
import com.gardafen.members.sdk.views.TDTextView;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

public final class PinScreenViewController extends BaseViewController {

    public static final String NAME = "PinScreenViewController";

    /**
     * Counts wrong entries only in the PIN-settings flows (isFromPinSettings). It lives in memory,
     * unlike user.wrongPinAttempts, which counts sign-in failures and is saved with the user.
     */
    private int pinAttempts;

    /**
     * When a wrong-entry count reaches this, requestUserToTryAgain logs the user out. Example:
     * after 9 stored failures the next wrong PIN makes the count 10, and 10 - 10 = 0 triggers the
     * logout.
     */
    private int maximumAttempts = 10;

    private static final String DEFAULT_KEY_NAME = "default_key";

    /**
     * Both are assigned in promptFingerprint; createKey relies on them having been set there
     * first.
     */
    private KeyStore mKeyStore;
    /**
     * Never reassigned in this class, so initCipher and the alias that promptFingerprint checks
     * and creates name the same key.
     */
    private String mKeyName = DEFAULT_KEY_NAME;
    private KeyGenerator mKeyGenerator;
    /**
     * Set when the cipher cannot be initialised in promptFingerprint. bypassPin clears it and
     * generates a fresh key after the next correct PIN.
     */
    private boolean fingerprintKeyInvalidated;

    /**
     * Header text as built from the screen data. It is restored when the user backs out of the
     * confirmation stage outside isSettingNew.
     */
    private String originalHeaderMessage;

    private Field logoutButton;

    private Field logoutLabelField;

    private Field skipLink;

    private Field headerField;
    private Field logoField;

    /**
     * Found by the name "pinInstructions"; its view cross-fades with pinInputIcons. onSizeChanged
     * reads its view's layout params directly, so it must be set before sizing.
     */
    public Field pinInstructionsField = null;
    private ViewGroup pinNumpad;
    /**
     * First entry of up to four digits. pinConfirmationNumber starts filling only once this holds
     * four.
     */
    private StringBuilder pinNumber = new StringBuilder();
    private StringBuilder pinConfirmationNumber = new StringBuilder();

    /**
     * Filled in digit order, so index i holds the button for digit i.
     */
    private ArrayList<Button> pinButtons = new ArrayList<>();
    /**
     * Text size before scaling by ApiInstance.scaledDensity. It is 0 until onSizeChanged picks
     * one, so the call in setupPinNumbers applies 0 and onSizeChanged then reapplies the real
     * value.
     */
    private float buttonTextSize;

    /**
     * The button and its placeholder share one grid slot. setupPinNumbers removes one of them, and
     * onPushTransitionStart can swap them back.
     */
    private ImageButton fingerprintButton;
    private View fingerPrintButtonPlaceholder;

    private ImageButton backButton;

    /**
     * Shared by showPinIcons and hidePinIcons, so starting either fade cancels one still running.
     */
    private ValueAnimator pinCirclesAnim;

    private PinInputIcons pinInputIcons;

    /**
     * Mode flags. isSettingNew: enter and confirm a new PIN, then dismiss. isVerifying: a correct
     * PIN dismisses through pinScreenValidatedUser. isChangingPin: a correct current PIN switches
     * to isSettingNew. Any of them makes isFromPinSettings true.
     */
    public boolean isSettingNew;
    public boolean isVerifying;
    public boolean isChangingPin;
    /**
     * While true, pinButtonsListener ignores every tap. Each path that sets it clears it at the
     * end of its animation or check, except bypassPin, which leaves the pad blocked.
     */
    private boolean blockPinPad;

    // Delay in milliseconds before acting on a completed PIN entry or a screen action
    private static int ACTION_DELAY = 225;

    private Dialog fingerprintDialog;
    private FingerprintUiHelper mFingerprintUiHelper;

    /**
     * Each message is looked up afresh through the localisation helper on every call.
     */
    private String tryAgainMessage() {
        return ApiInstance.activityHelper.getLocalizedString("Please try setting your PIN again");
    }

    private String tryAgainDescription() {
        return ApiInstance.activityHelper.getLocalizedString("Seems like the pin numbers do not match. Please try again");
    }

    private String newPinMessage() {
        return ApiInstance.activityHelper.getLocalizedString("Please enter your new PIN");
    }

    private String confirmMessage() {
        return ApiInstance.activityHelper.getLocalizedString("Type your PIN again to confirm");
    }

    /**
     * Returns true only when there is a current user, that user has a non-null pin and the
     * fingerprint flag, and Misc.canUseFingerprintSI still allows it. If the flag is on but the
     * device no longer allows it, the flag is cleared and saved, so later calls return false at
     * once.
     */
    public boolean checkFingerprint() {
        User currentUser = ApiInstance.data.currentUser();
        boolean fingerPrintSi = false;
        boolean pin = false;
        if (null != currentUser) {
            fingerPrintSi = currentUser.getFingerprintSI();
            if (currentUser.pin != null) {
                pin = true;
            }
        }

        if (fingerPrintSi) {
            boolean canUseFingerprintSI = Misc.canUseFingerprintSI(activity);
            if (!canUseFingerprintSI) {
                // currentUser is non-null here, because fingerPrintSi can only be true when a user
                // was found.
                currentUser.setFingerprintSI(false);
                currentUser.save();

                fingerPrintSi = false;
            }
        }

        return pin && fingerPrintSi;
    }

    /**
     * Returns without showing anything unless the main activity is resumed. Provider or
     * key-loading failures are rethrown as RuntimeException. A dialog already showing is dismissed
     * first, so only one prompt exists at a time.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void promptFingerprint() {
        if (!MainActivity.isMainActResumed) {
            return;
        }

        if (null != fingerprintDialog) {
            fingerprintDialog.dismiss();
        }

        try {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        try {
            mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
        Cipher defaultCipher;
        try {
            defaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        try {
            // Loading with null reads the AndroidKeyStore entries. The key is created only when
            // the alias is absent, so later prompts reuse it.
            mKeyStore.load(null);
            if (!mKeyStore.containsAlias(DEFAULT_KEY_NAME)) {
                createKey(DEFAULT_KEY_NAME, true);
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            throw new RuntimeException("Failed to load the key", e);
        }

        // If this fails, no dialog is shown and the PIN pad stays in use, as the flag set below
        // records.
        boolean initializedC = KeyStoreUtils.initCipher(defaultCipher, mKeyName, mKeyStore);
        if (!initializedC) {
            // A finger was enrolled since the key was made: this sign in takes the PIN, and once
            // the PIN is entered a new key serves the next prompt.
            fingerprintKeyInvalidated = true;
            dismissFingerprintPrompt();

            return;
        }

        // Not cancelable by back or outside touch, so only the cancel button or a helper callback
        // closes it.
        fingerprintDialog = new Dialog(activity, R.style.dialog);
        fingerprintDialog.setContentView(R.layout.gardafen_dialog_fingerprint_prompt);
        fingerprintDialog.setCancelable(false);
        fingerprintDialog.setCanceledOnTouchOutside(false);
        localizeFingerprintDialog(fingerprintDialog);
        fingerprintDialog.show();

        ImageView fingerprintIcon = fingerprintDialog.findViewById(R.id.fingerprint_icon);
        TextView errorText = fingerprintDialog.findViewById(R.id.fingerprint_status);


        // On success the dialog closes, the PIN prompt is hidden and the screen action runs,
        // itself delayed by ACTION_DELAY. Errors and too many attempts both fall back to the PIN
        // pad through dismissFingerprintPrompt.
        FingerprintUiHelper.Callback callback = new FingerprintUiHelper.Callback() {
            @Override
            public void onAuthenticated() {
                fingerprintDialog.dismiss();

                mainAct.hidePinPrompt(true);

                PinScreenViewController.this.screenActionRequested();
            }

            @Override
            public void onError() {
                dismissFingerprintPrompt();
            }

            @Override
            public void onTooManyAttempts() {
                dismissFingerprintPrompt();
            }
        };


        mFingerprintUiHelper = new FingerprintUiHelper(
                mainAct.getSystemService(FingerprintManager.class),
                fingerprintIcon, errorText,
                callback);
        // The CryptoObject ties the fingerprint check to the cipher, whose key createKey builds
        // with user authentication required.
        mFingerprintUiHelper.startListening(new FingerprintManager.CryptoObject(defaultCipher));

        TextView btnCancel = fingerprintDialog.findViewById(R.id.gardafen_dialog_cancel);
        btnCancel.setOnClickListener(view -> {
            dismissFingerprintPrompt();
        });
    }

    /**
     * Fills the prompt's title, its spoken description, the instruction, the initial status text
     * and the cancel label with localised strings.
     */
    private void localizeFingerprintDialog(Dialog dialog) {
        TDTextView title = dialog.findViewById(R.id.gardafen_dialog_title);
        title.setText(ApiInstance.activityHelper.getLocalizedString("Sign in"));
        title.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Fingerprint sign in"));

        TDTextView fingerPrintDescription = dialog.findViewById(R.id.fingerprint_description);
        fingerPrintDescription.setText(ApiInstance.activityHelper.getLocalizedString("Confirm fingerprint to continue"));

        TDTextView touchSensor = dialog.findViewById(R.id.fingerprint_status);
        touchSensor.setText(ApiInstance.activityHelper.getLocalizedString("Touch sensor"));

        TDTextView btnCancel = dialog.findViewById(R.id.gardafen_dialog_cancel);
        btnCancel.setText(ApiInstance.activityHelper.getLocalizedString("Cancel"));
    }

    private void localizeEnableFingerPrintDialog(Dialog dialog) {
        TDTextView title = dialog.findViewById(R.id.gardafen_dialog_title);
        title.setText(ApiInstance.activityHelper.getLocalizedString("Enable Fingerprint Sign in?"));

        TDTextView message = dialog.findViewById(R.id.gardafen_dialog_subtitle);
        message.setText(ApiInstance.activityHelper.getLocalizedString("Use your fingerprint for faster, easier access to your account."));
    }

    /**
     * True means first-time PIN creation: not a settings flow, and either no current user or a
     * user without a pin. Example: a new user whose pin is null on a sign-in screen gives true, so
     * four digits lead to confirmation instead of a check.
     */
    private boolean setupScreen() {
        if (isFromPinSettings()) {
            return false;
        }

        User user = ApiInstance.currentUser;
        if (null == user || null == user.pin) {
            return true;
        }

        return false;
    }

    /**
     * The value returned by ApiInstance.data.currentUser() is discarded, and the comparison reads
     * ApiInstance.currentUser. The PIN matches only by exact string equality with the four digits
     * entered.
     */
    private void checkPinNumber() {
        ApiInstance.data.currentUser();

        User user = ApiInstance.currentUser;
        if (null != user && user.pin != null && user.pin.equals(pinNumber.toString())) {
            blockPinPad = false;

            // A correct current PIN in change mode starts new-PIN entry. Both buffers and circles
            // are cleared, and the pad stays blocked while the header fades out, takes the new-PIN
            // text and fades back in.
            if (isChangingPin) {
                isSettingNew = true;
                pinNumber.setLength(0);
                pinConfirmationNumber.setLength(0);
                pinInputIcons.clearCircles();

                blockPinPad = true;

                doHeaderAnim(1, 0).addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (null != header) {
                            header.setText(newPinMessage());
                        }

                        doHeaderAnim(0, 1);

                        blockPinPad = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            } else {

                bypassPin();
            }
        } else {
            // Any mismatch, or no user or pin, is handled as one failed try.
            blockPinPad = false;

            requestUserToTryAgain();
        }
    }

    /**
     * Leaves blockPinPad true on both branches. In verify mode the delegate is told and the modal
     * hides. Otherwise the PIN prompt hides, a fresh fingerprint key replaces one that failed to
     * initialise, and the saved wrong-attempt count returns to 0.
     */
    private void bypassPin() {
        blockPinPad = true;

        if (isVerifying) {
            dissmissPinScreenSuccessfully();
        } else {

            mainAct.hidePinPrompt(false);
            if (fingerprintKeyInvalidated) {
                fingerprintKeyInvalidated = false;
                // Uses the key store and generator set by the promptFingerprint call that raised
                // the flag. Passing true asks for invalidation on new biometric enrolment, which
                // createKey applies only from API 24.
                createKey(DEFAULT_KEY_NAME, true);
            }


            ApiInstance.data.currentUser();

            User user = ApiInstance.currentUser;
            if (null != user) {
                user.wrongPinAttempts = 0;
                ApiInstance.data.saveUser(ApiInstance.currentUser);
            }

        }
    }

    /**
     * Callbacks for a screen delegate. Each call site first checks that screenData.delegate
     * implements this interface and does nothing for other delegates.
     */
    public interface PinScreenActions {
        void pinScreenCanceledByUser();

        void pinScreenLogOutUser();

        void pinScreenValidatedUser();
    }

    /**
     * The delegate hears of the cancel before the base class handles the back action. screenData
     * must already be set by setupScreenWithData.
     */
    @Override
    public void onBackButtonPressed(Runnable action) {
        final Screen screen = screenData;
        if (null != screen.delegate && screen.delegate instanceof PinScreenActions) {
            PinScreenActions actions = (PinScreenActions) screen.delegate;
            actions.pinScreenCanceledByUser();
        }

        super.onBackButtonPressed(action);
    }

    /**
     * "skipThisPressed" takes the same delayed screen action as a successful entry.
     * "logOutPressed" opens the confirmation alert instead of logging out at once.
     */
    @Override
    public void invokeSelector(String selName) {
        if (selName.equals("skipThisPressed")) {
            screenActionRequested();
        } else if (selName.equals("logOutPressed")) {
            logOutPressed(true);
        } else {
            super.invokeSelector(selName);
        }
    }

    /**
     * The non-short-circuit | evaluates every operand, so screenData.name is always read and must
     * be non-null even when a flag is already true.
     */
    public boolean isFromPinSettings() {
        return (isSettingNew | isVerifying | isChangingPin | screenData.name.equals("SettingsPinScreen"));
    }

    /**
     * Field titles and params are edited before super.setupScreenWithData runs. After that call
     * the fields map holds the views that the header lookup and centerLogout read.
     */
    @Override
    public void setupScreenWithData(Screen screen) {
        screenData = screen;

        // The logout label reads "Not <first> <last>?" for the current user, and is empty when
        // there is none.
        logoutLabelField = screen.fieldForFieldName("logoutLabel");
        logoutButton = screen.fieldForFieldName("logOutButton");

        if (logoutLabelField != null) {
            if (ApiInstance.currentUser != null) {
                logoutLabelField.title = ApiInstance.activityHelper.getLocalizedString("Not %s %s?",
                        ApiInstance.currentUser.getFirstName(), ApiInstance.currentUser.getLastName());
            } else {
                logoutLabelField.title = "";
            }
        }

        // Captures fields by name, a later match winning. Newlines in every title are replaced
        // with spaces, so "Enter\nPIN" becomes "Enter PIN".
        for (Field field : screenData.fields) {


            if (field.name.equals("pinInstructions")) {
                pinInstructionsField = field;
                field.params.add("TDFieldOptionTextAlignCenter");
            } else if (field.name.equals("logoutLabel")) {
                logoutLabelField = field;
            } else if (field.name.equals("welcomeHeader")) {
                headerField = field;
            } else if (field.name.equals("skipLink")) {
                skipLink = field;
            } else if (field.name.equals("gardafenLogo")) {
                logoField = field;
            }

            field.title = field.title.replace("\n", " ");
        }

        // A skipLink in the footer replaces one found among the body fields.
        for (Field field : screenData.footerFields) {
            if (field.name.equals("skipLink")) {
                skipLink = field;
            }
        }

        // Only when both fields exist: the authorization screen un-hides the logo and every other
        // screen un-hides the header, by removing the ignore option from one of them.
        if (headerField != null && logoField != null) {
            if (isAuthenticatingPin()) {
                logoField.params.remove("TDFieldOptionIgnore");
            } else {
                headerField.params.remove("TDFieldOptionIgnore");
            }
        }

        super.setupScreenWithData(screen);

        if (fields.containsKey("welcomeHeader") && fields.get("welcomeHeader") instanceof TextView) {
            header = (TextView) fields.get("welcomeHeader");
            // Kept so the back key can restore it after a confirmation stage.
            originalHeaderMessage = (String) header.getText();
        }

        // In first-time setup the header loses its padding and gets two fixed lines.
        if (setupScreen() && header != null) {
            header.setPadding(0, 0, 0, 0);
            header.setLines(2);
        }

        centerLogout();

        int barColor = ColorUtils.colorForColorString(mainAct, screen.barColor);
        // Rebuilds the bar colour fully opaque, so an ARGB of 0x80FF0000 becomes 0xFFFF0000 for
        // the circles.
        int rgb = Color.rgb(Color.red(barColor), Color.green(barColor), Color.blue(barColor));

        // Starts invisible; the first digit tap reveals it through showPinIcons.
        pinInputIcons = new PinInputIcons(mainAct, rgb, this);
        pinInputIcons.setVisibility(View.INVISIBLE);
        screenItemsContainer.addView(pinInputIcons);

        setupPinNumbers();

        // Set after the base setup so the new-PIN prompt replaces the screen's own header text.
        if (isSettingNew && null != header) {
            header.setText(newPinMessage());
        }

        setupAccessibility();
    }

    /**
     * Moves focus from the logout button down to the logo, only when both views exist.
     */
    public void setupAccessibility() {
        if (logoutButton != null && logoutButton.view != null && logoField != null && logoField.view != null) {
            logoutButton.view.setNextFocusDownId(logoField.view.getId());
        }
    }

    private boolean isAuthenticatingPin() {
        return screenData.name.equals("AuthorizationPinScreen");
    }

    /**
     * Centres the logout label's container, but only when it is a RelativeLayout tagged with
     * container_key. Under automated testing the label also gets a "Log Out" description.
     */
    private void centerLogout() {
        if (fields.containsKey("logoutLabel") && fields.containsKey("logOutButton")) {
            View logoutLabel = fields.get("logoutLabel");

            if (ApiInstance.isAutomatedTesting && logoutLabel != null) {
                logoutLabel.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Log Out"));
            }

            View fieldItem = (View) logoutLabel.getParent();
            if (fieldItem.getTag(R.id.container_key) != null && fieldItem instanceof RelativeLayout) {
                RelativeLayout fieldItemRel = (RelativeLayout) fieldItem;
                fieldItemRel.setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }
    }

    private void setupPinNumbers() {
        // With attachToRoot true, inflate returns screenItemsContainer itself, so the lookups and
        // the colouring walk below cover the whole container, which now holds the numpad.
        ViewGroup pinNumbersView = (ViewGroup) mainAct.getLayoutInflater().inflate(R.layout.gardafen_pin_numpad, screenItemsContainer, true);
        pinNumpad = pinNumbersView.findViewById(R.id.pin_numpad);

        pinButtons.add((Button) pinNumbersView.findViewById(R.id.pin_numpad_0));
        pinButtons.add((Button) pinNumbersView.findViewById(R.id.pin_numpad_1));
        pinButtons.add((Button) pinNumbersView.findViewById(R.id.pin_numpad_2));
        pinButtons.add((Button) pinNumbersView.findViewById(R.id.pin_numpad_3));
        pinButtons.add((Button) pinNumbersView.findViewById(R.id.pin_numpad_4));
        pinButtons.add((Button) pinNumbersView.findViewById(R.id.pin_numpad_5));
        pinButtons.add((Button) pinNumbersView.findViewById(R.id.pin_numpad_6));
        pinButtons.add((Button) pinNumbersView.findViewById(R.id.pin_numpad_7));
        pinButtons.add((Button) pinNumbersView.findViewById(R.id.pin_numpad_8));
        pinButtons.add((Button) pinNumbersView.findViewById(R.id.pin_numpad_9));

        // pinColor falls back to "white" when the bar colour is empty or "clear".
        int pinColor = ColorUtils.colorForColorString(activity, pinColor());

        setPinPadButtonsColor(pinNumbersView, pinColor);

        backButton = pinNumbersView.findViewById(R.id.pin_numpad_back);

        backButton.setOnClickListener(pinButtonsListener);
        backButton.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Delete button.") + " " + ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));

        fingerprintButton = pinNumbersView.findViewById(R.id.pin_numpad_fingerprint);
        fingerPrintButtonPlaceholder = pinNumbersView.findViewById(R.id.pin_numpad_fingerprint_placeholder);
        ViewGroup fingerPrintParent = (ViewGroup) fingerprintButton.getParent();

        // The fingerprint button stays only when checkFingerprint passes and this is not
        // first-time setup. Otherwise the button is removed and its placeholder keeps the grid
        // slot.
        boolean hasFingerprintSi = checkFingerprint();
        if (hasFingerprintSi && !setupScreen()) {
            fingerPrintParent.removeView(fingerPrintButtonPlaceholder);

            fingerprintButton.setOnClickListener(pinButtonsListener);
            fingerprintButton.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Fingerprint button.") + " "
                    + ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
        } else {
            fingerPrintParent.removeView(fingerprintButton);
        }

        // Under automated testing each digit button gets a description such as "pin_7".
        for (Button pinButton : pinButtons) {
            setPinButtonTextSize(pinButton);

            pinButton.setOnClickListener(pinButtonsListener);

            if (ApiInstance.isAutomatedTesting) {
                pinButton.setContentDescription("pin_" + pinButton.getText().toString());
            }
        }
    }

    /**
     * Only buttons whose background is a PinButtonDrawable are sized. Example: 47.5 × a scaled
     * density of 3 gives 142.5 px.
     */
    private void setPinButtonTextSize(Button btn) {
        if (btn.getBackground() instanceof PinButtonDrawable) {
            PinButtonDrawable drawable = (PinButtonDrawable) btn.getBackground();
            drawable.setTextSize(buttonTextSize * ApiInstance.scaledDensity);
        }
    }

    /**
     * Recurses through nested groups. Each Button gets a drawable built from its own label; each
     * ImageButton gets a plain drawable plus a colour filter in the same colour.
     */
    private void setPinPadButtonsColor(ViewGroup viewGroup, int color) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                setPinPadButtonsColor((ViewGroup) child, color);
            } else {
                if (child instanceof Button) {
                    Button primaryButton = (Button) child;

                    child.setBackground(new PinButtonDrawable(activity, color, primaryButton.getText().toString()));

                } else if (child instanceof ImageButton) {
                    ImageButton imageButton = (ImageButton) child;
                    imageButton.setBackground(new PinButtonDrawable(activity, color, false));
                    imageButton.setColorFilter(color);
                }
            }
        }
    }

    /**
     * screenData.barColor must be non-null, because isEmpty is called on it.
     */
    private String pinColor() {
        if (!screenData.barColor.isEmpty()) {
            if (screenData.barColor.equals("clear")) {
                return "white";
            } else {
                return screenData.barColor;
            }
        } else {
            return "white";
        }
    }

    /**
     * The animator runs from 1 to 0 over 250 ms. The circles' alpha follows the fraction (0 to 1)
     * while the instructions follow the value (1 to 0), so at the midpoint both are at 0.5.
     */
    private void showPinIcons() {
        pinInputIcons.setVisibility(View.VISIBLE);

        if (pinCirclesAnim != null && pinCirclesAnim.isRunning()) {
            pinCirclesAnim.cancel();
        }

        // cancel() also calls onAnimationEnd. This flag, set in onAnimationCancel, keeps a
        // cancelled fade from applying its final state over the fade that replaced it.
        final boolean[] cancelled = {false};
        pinCirclesAnim = ValueAnimator.ofFloat(1, 0);
        pinCirclesAnim.setDuration(250);
        pinCirclesAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                pinInputIcons.setAlpha(animator.getAnimatedFraction());
                if (null != pinInstructionsField && null != pinInstructionsField.view) {
                    pinInstructionsField.view.setAlpha((float) animator.getAnimatedValue());
                }
            }
        });

        // The listener is added right after start. It still receives the end and cancel callbacks,
        // because those come later on this thread.
        pinCirclesAnim.start();

        pinCirclesAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (cancelled[0])
                    return;

                if (null != pinInstructionsField && null != pinInstructionsField.view) {
                    pinInstructionsField.view.setVisibility(View.INVISIBLE);
                }

                pinInputIcons.setAlpha(1);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled[0] = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * The reverse of showPinIcons. The instructions become visible at once with alpha taken from
     * the fraction, starting at 0, while the circles fade out.
     */
    private void hidePinIcons() {
        if (null != pinInstructionsField && null != pinInstructionsField.view) {
            pinInstructionsField.view.setVisibility(View.VISIBLE);
        }

        if (pinCirclesAnim != null && pinCirclesAnim.isRunning()) {
            pinCirclesAnim.cancel();
        }

        final boolean[] cancelled = {false};
        pinCirclesAnim = ValueAnimator.ofFloat(1, 0);
        pinCirclesAnim.setDuration(250);
        pinCirclesAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                if (pinInstructionsField != null && pinInstructionsField.view != null) {
                    pinInstructionsField.view.setAlpha(animator.getAnimatedFraction());
                }

                pinInputIcons.setAlpha((float) animator.getAnimatedValue());
            }
        });

        pinCirclesAnim.start();

        pinCirclesAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (cancelled[0])
                    return;

                // The circles become invisible again, so the next digit tap calls showPinIcons.
                pinInputIcons.setVisibility(View.INVISIBLE);
                if (null != pinInstructionsField && null != pinInstructionsField.view) {
                    pinInstructionsField.view.setAlpha(1);
                    pinInstructionsField.view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled[0] = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Returns an animator that has already started, so callers attach listeners afterwards. Fading
     * out (1, 0), changing text in onAnimationEnd and fading in (0, 1) is the pattern every caller
     * follows.
     */
    private ValueAnimator doHeaderAnim(float start, float end) {
        ValueAnimator headerAnim = ValueAnimator.ofFloat(start, end);
        headerAnim.setDuration(250);

        headerAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                if (null != header) {
                    header.setAlpha((float) a.getAnimatedValue());
                }
            }
        });

        headerAnim.start();

        return headerAnim;
    }

    /**
     * attemptsLeft starts at 1 so first-time setup never logs out. Settings flows count in memory,
     * including confirmation mismatches while isSettingNew. Sign-in counts in the saved user.
     */
    private void requestUserToTryAgain() {
        int attemptsLeft = 1;

        if (isFromPinSettings()) {
            pinAttempts++;

            attemptsLeft = maximumAttempts - pinAttempts;
        } else if (!setupScreen()) {
            // On this branch the user is known to be non-null with a pin, because setupScreen is
            // false outside the settings flows.
            ApiInstance.data.currentUser();

            int wrongAttempts = ApiInstance.currentUser.wrongPinAttempts;
            wrongAttempts += 1;
            ApiInstance.currentUser.wrongPinAttempts = wrongAttempts;
            ApiInstance.data.saveUser(ApiInstance.currentUser);

            attemptsLeft = maximumAttempts - wrongAttempts;
        }

        // The pad stays blocked until the header animation below ends, or the final else releases
        // it.
        blockPinPad = true;

        shakePinIcons();

        pinNumber.setLength(0);
        pinConfirmationNumber.setLength(0);
        pinInputIcons.clearCircles();

        // Only exactly zero ends the session. The saved count is reset first so the next sign-in
        // starts at 10 tries, and logOutPressed(false) logs out with no confirmation alert.
        if (attemptsLeft == 0) {
            showLoggedOutAlert();

            ApiInstance.data.currentUser();

            User user = ApiInstance.currentUser;
            if (null != user) {
                user.wrongPinAttempts = 0;
                ApiInstance.data.saveUser(ApiInstance.currentUser);
            }

            logOutPressed(false);
        } else if (setupScreen() || isSettingNew) {
            hidePinIcons();

            doHeaderAnim(1, 0).addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (null != header) {
                        header.setText(tryAgainMessage());
                        pinInputIcons.announceForAccessibility(tryAgainMessage());
                    }


                    pinInputIcons.clearCircles();

                    if (pinInstructionsField != null && pinInstructionsField.view != null && pinInstructionsField.view instanceof FormTextLabelTextView) {
                        int height = pinInstructionsField.view.getHeight();
                        // Freezes the instructions at their measured height before the longer text
                        // goes in. A height of 0 means they were not laid out, and then the params
                        // are left alone.
                        if (height != 0) {
                            pinInstructionsField.view.getLayoutParams().height = pinInstructionsField.view.getHeight();
                        }
                        FormTextLabelTextView tApinInstructions = (FormTextLabelTextView) pinInstructionsField.view;
                        tApinInstructions.setText(tryAgainDescription());
                    }

                    doHeaderAnim(0, 1);

                    blockPinPad = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        } else {
            blockPinPad = false;
        }
    }

    /**
     * A single "Okay" button takes the top controller's bar colour, replaced by "lightBlue" when
     * that colour is empty or "white", and only closes the alert.
     */
    public void showLoggedOutAlert() {
        ArrayList<Field> fields = new ArrayList<>();

        Field f = new Field();
        f.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        f.color = navigationController.getTopController().screenData.barColor;

        if (f.color.isEmpty() || f.color.equals("white")) {
            f.color = "lightBlue";
        }

        f.image = "icn-ok";
        f.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                mainAct.dismissAlertView(true);
            }
        };

        fields.add(f);

        mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Too many tries"), null, ApiInstance.activityHelper.getLocalizedString("You've been logged out for security reasons"), null, fields, false, null);
    }

    /**
     * Shakes the circles and speaks the failure for accessibility services.
     */
    private void shakePinIcons() {
        Animation shake = AnimationUtils.loadAnimation(mainAct, R.anim.gardafen_shake);
        pinInputIcons.startAnimation(shake);
        pinInputIcons.announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("PIN Incorrect. Please try again."));
    }

    /**
     * Saves the first entry as the user's pin, then waits for migrateToDbAsync. Its completion
     * work is posted to the main handler. With isSettingNew the screen closes; otherwise, on API
     * 23 and up, fingerprint sign-in is offered, and below that the screen advances. With no
     * current user nothing happens.
     */
    private void savePinNumber() {
        ApiInstance.data.currentUser();

        User user = ApiInstance.currentUser;
        if (null != user) {
            user.pin = pinNumber.toString();
            ApiInstance.data.saveUser(ApiInstance.currentUser);

            ApiInstance.dataManager.migrateToDbAsync(new DataManager.OnCompleteListener() {
                @Override
                public void complete() {
                    mainAct.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (isSettingNew) {
                                dissmissPinScreenSuccessfully();
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    askToActivateFingerprintSI();
                                } else {
                                    screenActionRequested();
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Sizes the numpad for the space given. Above 670 × 420 dp it uses fixed 85 dp buttons;
     * otherwise the size follows the height.
     */
    @Override
    public void onSizeChanged(int w, int h) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) pinNumpad.getLayoutParams();

        int buttonSize;
        int vSpacing;
        int hSpacing;

        int topSpacing = 0;

        // Both limits are in dp. Example: 1920 × 1080 px at density 3 is 640 × 360 dp, so the
        // scaled layout below is used.
        if (h / ApiInstance.density > 670 && w / ApiInstance.density > 420) {
            ((ViewGroup.MarginLayoutParams) pinInstructionsField.view.getLayoutParams()).topMargin = Math.round(20 * ApiInstance.density);
            layoutParams.bottomMargin = Math.round(0 * ApiInstance.density);

            buttonSize = Math.round(85 * ApiInstance.density);
            buttonTextSize = 47.5f;

            vSpacing = Math.round(24 * ApiInstance.density);
            hSpacing = Math.round(37 * ApiInstance.density);

            backButton.setImageResource(R.drawable.icn_pin_back_blue_xl);
            fingerprintButton.setImageResource(R.drawable.icn_touchid_xl);

            pinInputIcons.setSizeXL();
        } else {
            ((ViewGroup.MarginLayoutParams) pinInstructionsField.view.getLayoutParams()).topMargin = Math.round(20 * ApiInstance.density);
            layoutParams.bottomMargin = Math.round(8 * ApiInstance.density);

            // Button size in dp scales with the available height, clamped to 45..72
            float pinButtonSize = h / 8.85f;
            pinButtonSize /= ApiInstance.density;

            if (pinButtonSize > 72f) {
                pinButtonSize = 72f;
            } else if (pinButtonSize < 45f) {
                pinButtonSize = 45f;
            }

            buttonSize = Math.round(pinButtonSize * ApiInstance.density);
            buttonTextSize = pinButtonSize / 1.85f;
            vSpacing = Math.round((pinButtonSize / 4.25f) * ApiInstance.density);
            hSpacing = Math.round((pinButtonSize / 2.75f) * ApiInstance.density);

            backButton.setImageResource(R.drawable.icn_pin_back_blue);
            fingerprintButton.setImageResource(R.drawable.icn_touchid);

            pinInputIcons.setSizeNormal();
        }

        // Height of the content above the numpad: logo, header, instructions and a 12 dp gap under
        // the circles.
        int socialSpace = 0;

        if (logoField != null && logoField.view != null) {
            socialSpace += Misc.getVerticalSpaceForView(logoField.view);
        }

        if (headerField != null && headerField.view != null) {
            socialSpace += Misc.getVerticalSpaceForView(headerField.view);
        }

        if (null != pinInstructionsField && null != pinInstructionsField.view) {
            int pinInputBottomSpacing = Math.round(12 * ApiInstance.density);

            socialSpace += Misc.getVerticalSpaceForView(pinInstructionsField.view);

            ViewGroup.MarginLayoutParams pinLegendParams = (ViewGroup.MarginLayoutParams) pinInputIcons.getLayoutParams();
            // A negative top margin equal to the circles' own measured height pulls them up over
            // the content above by their full height.
            pinLegendParams.topMargin = -pinInputIcons.getMeasuredHeight();
            pinLegendParams.bottomMargin = pinInputBottomSpacing;

            socialSpace += pinInputBottomSpacing;
        }

        // Four rows of buttons and three gaps. Example: 4 × 216 + 3 × 51 = 1017 px, plus the
        // numpad's own margins.
        int pinNumpadSpace = ((buttonSize * 4) + (3 * vSpacing));
        pinNumpadSpace += layoutParams.topMargin + layoutParams.bottomMargin;

        int footerSpace = 0;

        if (logoutLabelField != null) {
            footerSpace += Misc.getVerticalSpaceForView(logoutLabelField.view);
        }

        if (logoutButton != null && logoutButton.view != null) {
            footerSpace += Misc.getVerticalSpaceForView(logoutButton.view);
        }

        // The footer's padding counts too, so the centring uses everything the screen stacks
        // vertically.
        footerSpace += (footerItemsContainer.getPaddingTop() + footerItemsContainer.getPaddingBottom());

        if (skipLink != null && skipLink.view != null) {
            footerSpace += Misc.getVerticalSpaceForView(skipLink.view);
        }

        int totalSpace = pinNumpadSpace + socialSpace + footerSpace;


        // Every child of pinNumpad is cast to TableRow. Rows after the first get vSpacing above
        // them, every cell but the last gets hSpacing on its right, and all cells become
        // buttonSize squares.
        for (int i = 0; i < pinNumpad.getChildCount(); i++) {
            TableRow row = (TableRow) pinNumpad.getChildAt(i);

            if (i != 0) {
                TableLayout.LayoutParams rowParams = (TableLayout.LayoutParams) row.getLayoutParams();
                rowParams.topMargin = vSpacing;
            }

            for (int j = 0; j < row.getChildCount(); j++) {
                View child = row.getChildAt(j);

                ViewGroup.MarginLayoutParams childParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();

                if (j < row.getChildCount() - 1) {
                    childParams.rightMargin = hSpacing;
                }

                childParams.width = buttonSize;
                childParams.height = buttonSize;

                if (child instanceof Button) {
                    Button button = (Button) child;
                    setPinButtonTextSize(button);
                }
            }
        }

        // Spare height is split evenly, half going above: h = 1920 with a total of 1500 gives 210.
        // Otherwise the scroll view moves down by the overflow less 7.5 dp.
        if (h > totalSpace) {
            topSpacing = Math.round((h - totalSpace) / 2.0f);
        } else {
            rootScrollView.scrollTo(0, totalSpace - h - Math.round(7.5f * ApiInstance.density));
        }

        int finalTopSpacing = topSpacing;
        // Params and padding are applied later from the handler's queue, not inside this size
        // callback.
        activity.getHandler().post(() -> {
            pinNumpad.setLayoutParams(layoutParams);
            screenItemsContainer.setPadding(0, finalTopSpacing, 0, 0);
        });
    }

    /**
     * Dispatches on view id: back key, fingerprint key, and otherwise a digit, so any other view
     * using this listener must be a Button.
     */
    private View.OnClickListener pinButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (blockPinPad) {
                return;
            }

            if (v.getId() == R.id.pin_numpad_back) {
                // In the first entry, back removes the last digit and hides the circles once none
                // are left.
                if (pinNumber.length() < 4) {
                    if (pinNumber.length() > 0) {
                        int tIndex = pinNumber.length() - 1;

                        pinNumber.deleteCharAt(tIndex);
                        pinInputIcons.clearCircle(tIndex);
                    }

                    if (pinNumber.length() == 0) {
                        hidePinIcons();
                    }
                } else if (pinConfirmationNumber.length() < 4) {
                    if (pinConfirmationNumber.length() > 0) {
                        int tIndex = pinConfirmationNumber.length() - 1;

                        pinConfirmationNumber.deleteCharAt(tIndex);
                        pinInputIcons.clearCircle(tIndex);
                    } else if (pinConfirmationNumber.length() == 0) {
                        blockPinPad = true;

                        doHeaderAnim(1, 0).addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                if (null != header) {
                                    header.setText(isSettingNew ? newPinMessage() : originalHeaderMessage);
                                }

                                int tIndex = pinNumber.length() - 1;

                                pinNumber.deleteCharAt(tIndex);
                                pinInputIcons.clearCircle(tIndex);

                                doHeaderAnim(0, 1);

                                blockPinPad = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                    }
                }

                // Announces the count of the buffer in use. When stepping back from an empty
                // confirmation, pinNumber still holds four digits at this point, so "0 of 4" is
                // spoken.
                if (getPinNumberLength() < 4) {
                    v.announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Deleted. %s of 4 values entered", getPinNumberLength()));
                } else {
                    v.announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Deleted. %s of 4 values entered", getPinConfirmationNumberLength()));
                }
            } else if (v.getId() == R.id.pin_numpad_fingerprint) {
                // Hands the switch from PIN to fingerprint to the main activity.
                mainAct.switchPinPromptToFingerprint();
            } else {
                Button button = (Button) v;

                // The digit is taken from the button's label text.
                String number = button.getText().toString();

                if (pinNumber.length() < 4) {
                    // Receives the count before appending, so the third digit passes 2.
                    int tDivider = pinNumber.length();
                    pinInputIcons.fillInCirclesFromBegining(tDivider);

                    pinNumber.append(number);

                    if (pinInputIcons.getVisibility() != View.VISIBLE) {
                        showPinIcons();
                    }

                    if (pinNumber.length() == 4) {
                        // In setup or new-PIN mode, four digits start confirmation. The header is
                        // held at its measured height, shows and announces the confirm prompt, and
                        // gains accessibility focus.
                        if (setupScreen() || isSettingNew) {
                            blockPinPad = true;

                            doHeaderAnim(1, 0).addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    pinInputIcons.clearCircles();

                                    if (header != null) {
                                        header.getLayoutParams().height = header.getMeasuredHeight();
                                        header.setText(confirmMessage());
                                        header.setContentDescription(confirmMessage());
                                        headerField.accessibilityLabel = confirmMessage();
                                        header.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                                    }

                                    doHeaderAnim(0, 1);

                                    blockPinPad = false;
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            });
                        } else {
                            // The pad stays blocked through the ACTION_DELAY wait; checkPinNumber
                            // decides when to release it.
                            blockPinPad = true;

                            mainAct.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkPinNumber();
                                }
                            }, ACTION_DELAY);
                        }
                    }
                } else if (pinConfirmationNumber.length() < 4) {
                    int tDivider = pinConfirmationNumber.length();
                    pinInputIcons.fillInCirclesFromBegining(tDivider);

                    pinConfirmationNumber.append(number);

                    if (pinConfirmationNumber.length() == 4) {
                        // Only an exact match of both entries saves. A mismatch is a failed try
                        // and restarts both entries.
                        if (pinConfirmationNumber.toString().equals(pinNumber.toString())) {
                            savePinNumber();
                        } else {
                            requestUserToTryAgain();
                        }
                    }
                }
            }
        }
    };

    /**
     * Offers fingerprint sign-in only when Misc allows it and the device has a secure lock screen;
     * otherwise the screen advances. It is reached only on API 23 and up, through savePinNumber.
     */
    @SuppressLint("NewApi")
    private void askToActivateFingerprintSI() {
        KeyguardManager systemService = activity.getSystemService(KeyguardManager.class);
        boolean fingerprintSi = Misc.canUseFingerprintSI(activity) && systemService.isKeyguardSecure();
        if (fingerprintSi) {
            showEnableFingerPrintDialog();
        } else {
            screenActionRequested();
        }
    }

    /**
     * Either button closes the dialog and advances. Only "yes" turns on and saves the user's
     * fingerprint flag, when a current user exists.
     */
    private void showEnableFingerPrintDialog() {
        Dialog dialog = new Dialog(activity, R.style.dialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.gardafen_dialog_fingerprintsi);
        localizeEnableFingerPrintDialog(dialog);

        dialog.show();

        TextView btnYes = dialog.findViewById(R.id.gardafen_dialog_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                User user = ApiInstance.data.currentUser();
                if (null != user) {
                    user.setFingerprintSI(true);
                    user.save();
                }

                PinScreenViewController.this.screenActionRequested();
            }
        });

        TextView btnNo = (TextView) dialog.findViewById(R.id.gardafen_dialog_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                PinScreenViewController.this.screenActionRequested();
            }
        });
    }

    /**
     * Stops the fingerprint listener and closes its dialog whenever the activity pauses.
     */
    @Override
    public void onActivityPaused() {
        dismissFingerprintPrompt();
    }

    /**
     * Listening stops and the dialog closes in every case. Only while the main activity is resumed
     * does it bring the PIN placeholder back to the front, fully opaque, and re-enable user
     * interaction.
     */
    public void dismissFingerprintPrompt() {
        if (mFingerprintUiHelper != null) {
            mFingerprintUiHelper.stopListening();
        }

        if (fingerprintDialog != null) {
            fingerprintDialog.dismiss();
        }

        if (!MainActivity.isMainActResumed)
            return;

        mainAct.pinPromptShowing = true;
        mainAct.pinScreenPlaceholder.setVisibility(View.VISIBLE);
        mainAct.pinScreenPlaceholder.setAlpha(1);
        mainAct.pinScreenPlaceholder.bringToFront();

        ApiInstance.userInteractionEnabled = true;
    }

    /**
     * In settings flows the fingerprint button is swapped out for its placeholder, put first in
     * the row. If setupPinNumbers already removed the button, its parent is null and nothing
     * changes.
     */
    @Override
    public void onPushTransitionStart() {
        if (isFromPinSettings()) {
            ViewParent fingerPrintParent = fingerprintButton.getParent();
            if (fingerPrintParent != null) {
                ViewGroup fingerPrintGrandParent = (ViewGroup) fingerPrintParent;

                fingerPrintGrandParent.removeView(fingerprintButton);
                fingerPrintGrandParent.addView(fingerPrintButtonPlaceholder, 0);
            }
        }
    }

    /**
     * Builds an AES/CBC/PKCS7 encrypt-and-decrypt key that needs user authentication. The
     * invalidation-on-enrolment setting is applied only from API 24. mKeyStore and mKeyGenerator
     * must already be set by promptFingerprint.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        try {
            mKeyStore.load(null);
            KeyGenParameterSpec.Builder builder =
                    new KeyGenParameterSpec.Builder(keyName,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(true)
                            .setEncryptionPaddings(
                                    KeyProperties.ENCRYPTION_PADDING_PKCS7);
            if (Build.VERSION.SDK_INT >= 24) {

                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }

            mKeyGenerator.init(builder.build());
            mKeyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * With showAlert, it asks for confirmation, but only for a PinScreenActions delegate. The
     * message warns of a PIN reset when the user has one, adds the fingerprint clause when that is
     * on, and is null otherwise. Without showAlert it closes the modal and logs out at once.
     */
    private void logOutPressed(boolean showAlert) {
        if (showAlert) {
            final Screen screen = screenData;
            if (screen.delegate != null && screen.delegate instanceof PinScreenActions) {
                String activationMessage = null;
                User user = ApiInstance.data.currentUser();
                if (null != user && user.pin != null) {
                    activationMessage = ApiInstance.activityHelper.getLocalizedString("Due to security reasons, logging out will reset your PIN");

                    if (user.getFingerprintSI()) {
                        activationMessage += ApiInstance.activityHelper.getLocalizedString(" and deactivate fingerprint sign in");
                    }
                }

                ArrayList<Field> fields = new ArrayList<>();

                Field f = new Field();
                f.title = ApiInstance.activityHelper.getLocalizedString("Log out");
                f.color = navigationController.getTopController().screenData.barColor;

                if (f.color.isEmpty() || f.color.equals("white")) {
                    f.color = "lightBlue";
                }

                f.clickActionListener = new ClickActionListener() {
                    @Override
                    public void onFieldClicked(Field field) {
                        // The alert closes before the delegate logs the user out.
                        mainAct.dismissAlertView(true);

                        ((PinScreenActions) screenData.delegate).pinScreenLogOutUser();
                    }
                };

                fields.add(f);

                mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Are you sure?"), null, activationMessage, mainAct.getResources().getString(android.R.string.cancel), fields, false, null);
            }
        } else {
            mainAct.navigationController.hideModalScreen();
            mainAct.logOutUser(false);
        }
    }

    /**
     * The delegate hears of success before the modal screen is hidden.
     */
    private void dissmissPinScreenSuccessfully() {
        final Screen screen = screenData;
        if (screen.delegate != null && screen.delegate instanceof PinScreenActions) {
            ((PinScreenActions) screen.delegate).pinScreenValidatedUser();
        }

        mainAct.navigationController.hideModalScreen();
    }

    /**
     * Counts a pop as a user cancel and clears the onboarding flag that onStart set.
     */
    @Override
    public void onStartPopTransition() {
        final Screen screen = screenData;
        if (screen.delegate != null && screen.delegate instanceof PinScreenActions) {
            ((PinScreenActions) screen.delegate).pinScreenCanceledByUser();
        }

        mainAct.setUserOnboarding(false);
    }

    /**
     * Every screen action from this controller, such as fingerprint success, skip or the enable
     * dialog, reaches the base class only after ACTION_DELAY (225 ms) on the main handler.
     */
    @Override
    public void screenActionRequested() {
        mainAct.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PinScreenViewController.super.screenActionRequested();
            }
        }, ACTION_DELAY);
    }

    /**
     * After the base handling, it reapplies buttonTextSize × ApiInstance.scaledDensity to every
     * digit button in the numpad rows.
     */
    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();

        for (int i = 0; i < pinNumpad.getChildCount(); i++) {
            TableRow row = (TableRow) pinNumpad.getChildAt(i);

            for (int j = 0; j < row.getChildCount(); j++) {
                View button = row.getChildAt(j);

                if (button instanceof Button) {
                    setPinButtonTextSize((Button) button);
                }
            }
        }
    }

    /**
     * Read by the back-key announcement to report progress in the buffer in use.
     */
    public int getPinNumberLength() {
        return pinNumber.length();
    }

    public int getPinConfirmationNumberLength() {
        return pinConfirmationNumber.length();
    }

    @Override
    public void onStart(@NonNull ScreenActivityType screenActivityType, @Nullable HashMap<ScreenTransitionDataKey, Object> startMetaData) {
        // The base start runs first. The flag set next is cleared again in onStartPopTransition.
        super.onStart(screenActivityType, startMetaData);

        // The lock prompt is no onboarding: nothing resets the flag after it, and the app would not lock again.
        if (screenActivityType != ScreenActivityType.AUTH_PROMPT) mainAct.setUserOnboarding(true);
    }
}
