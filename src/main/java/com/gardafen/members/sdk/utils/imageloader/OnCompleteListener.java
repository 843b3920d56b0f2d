package com.gardafen.members.sdk.utils.imageloader;

import android.graphics.Bitmap;

/**
 * Told when an image has loaded (the bitmap may be null) or could not be loaded.
 */
public interface OnCompleteListener extends OnFailListener {
    void onImageLoaded(Bitmap bitmap);
}
