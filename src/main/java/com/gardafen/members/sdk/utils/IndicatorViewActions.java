package com.gardafen.members.sdk.utils;

/**
 * A view that shows an activity indicator while the request it started is running.
 */
public interface IndicatorViewActions {
    void startActivityIndicatorView();

    void stopActivityIndicatorView();
}
