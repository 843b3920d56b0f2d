package com.gardafen.members.sdk.utils;

/**
 * Receives the result of the activity's next permission request.
 */
public interface RequestPermissionResultCallback {
    void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults);
}
