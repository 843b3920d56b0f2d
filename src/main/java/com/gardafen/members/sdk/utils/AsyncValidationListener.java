package com.gardafen.members.sdk.utils;

/**
 * Follows the server-side validation of a text field. Each validation carries the id it was
 * started with; a null result means the value is valid, otherwise it is the error text.
 */
public interface AsyncValidationListener {
    void onInputChanged();

    void onValidationStarted(long timestamp, String value);

    void onValidationCompleted(long timestamp, String matches);
}
