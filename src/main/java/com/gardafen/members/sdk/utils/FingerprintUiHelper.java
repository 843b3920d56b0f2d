/*
 * Runs one fingerprint authentication through FingerprintManager, with this object as its
 * callback. startListening begins an attempt and stopListening cancels it. Help messages and
 * failed matches turn the icon red and show text. Success clears both and reports onAuthenticated.
 * Errors report onTooManyAttempts on lockout and onError otherwise, unless stopListening caused
 * them.
 */
package com.gardafen.members.sdk.utils;

import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;

/**
 * Listens for a fingerprint and shows its progress in the prompt's icon and status text.
 */
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    public interface Callback {
        void onAuthenticated();

        void onError();

        /** Too many failed attempts: the sensor is locked for now. */
        void onTooManyAttempts();
    }

    private final FingerprintManager fingerprintManager;
    private final ImageView icon;
    private final TextView errorTextView;
    private final Callback callback;
    /**
     * A new signal for each attempt; null when not listening.
     */
    private CancellationSignal cancellationSignal;
    /**
     * Marks a cancel made by stopListening, so the error callback it triggers stays silent.
     */
    private boolean selfCancelled;

    public FingerprintUiHelper(FingerprintManager fingerprintManager, ImageView icon,
                               TextView errorTextView, Callback callback) {
        this.fingerprintManager = fingerprintManager;
        this.icon = icon;
        this.errorTextView = errorTextView;
        this.callback = callback;
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        cancellationSignal = new CancellationSignal();
        // Reset so errors of the new attempt are reported again.
        selfCancelled = false;
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            selfCancelled = true;
            cancellationSignal.cancel();
            // Nulled, so a second stopListening does nothing.
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (selfCancelled) {
            return;
        }
        showError(errString);
        // Lockout is reported apart from other errors, so the caller can treat the sensor as
        // locked for now.
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
            callback.onTooManyAttempts();
        } else {
            callback.onError();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        // A non-matching finger only updates the message here; no callback method is called.
        showError(ApiInstance.activityHelper.getLocalizedString("Fingerprint not recognized. Try again"));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Undoes the red tint left by any earlier error or help message.
        icon.clearColorFilter();
        errorTextView.setText(null);
        callback.onAuthenticated();
    }

    private void showError(CharSequence error) {
        icon.setColorFilter(Color.RED);
        errorTextView.setText(error);
    }
}
