/*
 * Stand-in for the Matomo analytics SDK, which no registry serves: a small working tracker with only
 * the members the app calls. Trackers keep the screens and events they are given and send them to
 * their URL on dispatch(), in Matomo's bulk tracking form.
 */
package org.matomo.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class Matomo {
    private static Matomo instance;

    final SharedPreferences prefs;

    private Matomo(Context context) {
        prefs = context.getSharedPreferences("org.matomo.sdk", Context.MODE_PRIVATE);
    }

    public static synchronized Matomo getInstance(Context context) {
        if (instance == null) instance = new Matomo(context.getApplicationContext());
        return instance;
    }
}
