package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Receives the JWT refresh alarm and starts JWTRefreshService, holding a wake lock until the
 * service calls completeWakefulIntent.
 */
public class JWTRefreshReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, new Intent(context, JWTRefreshService.class));
    }
}
