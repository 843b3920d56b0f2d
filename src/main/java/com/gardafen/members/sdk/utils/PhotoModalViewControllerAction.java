package com.gardafen.members.sdk.utils;

import com.gardafen.members.sdk.data.Photo;

/**
 * Receives the photo chosen in the photo modal screen.
 */
public interface PhotoModalViewControllerAction {
    void photoModalDidFinishWithImage(Photo photo, boolean dontUpload);
}
