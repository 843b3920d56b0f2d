package com.gardafen.members.sdk.utils;

import android.content.Intent;

/**
 * Receives the result of the activity's next started activity.
 */
public interface ActivityResultCallback {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
