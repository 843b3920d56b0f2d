package com.gardafen.members.sdk.utils;

import android.app.IntentService;
import android.content.Intent;
import android.util.Pair;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.api.JWT;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.data.User;

import org.json.JSONObject;

/**
 * Refreshes the JWT in the background. Every exit must call completeWakefulIntent to release the
 * wake lock held by the starting receiver.
 */
public final class JWTRefreshService extends IntentService {



    public JWTRefreshService() {
        super("JWTRefreshService");


    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // No API client or no token: nothing to refresh.
        if(ApiInstance.gardafenAPI == null || ApiInstance.gardafenAPI.jwt == null) {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        /*
        First, check to make sure we've had network traffic in the past 6 hours.
        If we haven't, skip the refresh and let the user login as we've been idle
         */
        if (ApiInstance.lastRequestTime == -1) {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }
        // Six hours is 21,600,000 ms. Refresh only if the last request falls within that window,
        // so an idle session is left to expire.
        long hour = 1000 * 60 * 60;
        long now = System.currentTimeMillis();
        long idleTime = now - ApiInstance.lastRequestTime;
        long sixHours = hour * 6; //6 hours
        if (idleTime > sixHours) {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }


        Pair<Boolean, Object> result = (ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "authentication/token_refresh", null, false));
        // Success stores the new token and schedules the next refresh. A failed call or parse
        // error clears jwt and schedules nothing.
        if (result.first) {
            try {
                JSONObject authentication = ((JSONObject)result.second)
                        .getJSONObject("authentication");
                ApiInstance.gardafenAPI.jwt = new JWT(authentication);
                // A Member token replaces currentUser with a fresh User carrying only the domain
                // id.
                if (ApiInstance.gardafenAPI.jwt.domain.equals("Member")) {
                    ApiInstance.currentUser = new User();
                    ApiInstance.currentUser.setMemberID(ApiInstance.gardafenAPI.jwt.domainId);
                }

                Logger.TDLogI(this, "successfully refreshed JDT");
                //use getApplicationContext because this is called from a service.
                //We need the actual application context instance, not the service one.
                Gardafen.getInstance(getApplicationContext()).setJDTRefreshTimer();
            } catch (Exception ex) {
                ApiInstance.gardafenAPI.jwt = null;
                Logger.TDLogE(this, "tokenRefresh: Error: " + ex.getMessage());
            }
        } else {
            ApiInstance.gardafenAPI.jwt = null;
            Logger.TDLogE(this, "tokenRefresh: Error: " + result.second);
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }


}
