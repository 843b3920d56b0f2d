/*
 * Checks the hidden server switcher. Three touches on the login logo open it, and the switcher
 * stores the entered server URL and returns to the login screen. Touches are synthesized as
 * down/up pairs, and ExampleHost.settle lets queued navigation finish before the top screen is
 * read.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwitchServerTest {

    /**
     * Sends a down event and then an up event at (1,1) with the same timestamp, which is the
     * shortest tap. Each event is recycled after dispatch.
     */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void threeTouchesOnTheLogoOpenTheSwitcherWhichStoresTheServerAndReturnsToLogin() throws Exception {
        ExampleHost.start();

        View logo = ExampleHost.top().fields.get("gardafenLogo");
        touch(logo);
        touch(logo);
        // After two touches the test expects the login screen to still be on top.
        ExampleHost.settle();
        assertEquals("AuthorizationLogin", ExampleHost.top().screenData.name);
        touch(logo);
        ExampleHost.settle();
        assertEquals("SwitchServer", ExampleHost.top().screenData.name);

        FormTextFieldContainer server = (FormTextFieldContainer) ExampleHost.top().fields.get(ApiInstance.PREF_SERVER);
        // The field starts filled with the current default base URL.
        assertEquals(GardafenAPI.tasBaseUrl, server.getFieldValue());
        server.setTextValue("http://127.0.0.1:8086/ ");
        ExampleHost.top().fields.get("switchButton").performClick();
        ExampleHost.settle();

        assertEquals("http://127.0.0.1:8086/", ApiInstance.getPref(ApiInstance.PREF_SERVER, null));
        assertEquals("AuthorizationLogin", ExampleHost.top().screenData.name);
    }
}
