package com.gardafen.members.sdk.api;

/**
 * A failed API call: the HTTP status (or 500 / 4000 for local failures) and the message to show.
 */
public final class Error {
    public int code;
    public String errorString;

    public Error(int code, String errorString) {
        this.code = code;
        this.errorString = errorString;
    }

    @Override
    public String toString() {
        return "Error{code=" + code + ", errorString='" + errorString + "'}";
    }
}
