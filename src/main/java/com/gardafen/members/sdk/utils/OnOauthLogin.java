package com.gardafen.members.sdk.utils;

/**
 * Result of an OAuth login or password change in an OAuthWebView. success is true once the
 * credentials are saved; after a failure it is true for a technical failure (fallback).
 * passwordChanged is true when the change-password page shows no error.
 */
public interface OnOauthLogin {
    void onCompletion(boolean success, boolean passwordChanged);
}
