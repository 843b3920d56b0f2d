package com.gardafen.members.sdk.utils;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

import java.util.HashMap;

/**
 * Told when a modal screen it presented is dismissed, with the data chosen there (may be null).
 */
public interface ModalDelegateAction {
    void onModalDismissed(BaseViewController viewController, HashMap data);
}
