/*
 * Checks the token refresh chain end to end. A token login schedules an alarm aimed at
 * JWTRefreshReceiver. Firing that alarm starts JWTRefreshService. Running the service posts to the
 * refresh endpoint and replaces the stored JWT. Robolectric only records the alarm and the started
 * service, so the test fires the one and runs the other by hand, settling between steps.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import com.gardafen.members.sdk.utils.JWTRefreshReceiver;
import com.gardafen.members.sdk.utils.JWTRefreshService;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {

    @Test
    public void refreshAlarmRunsTheServiceThatStoresANewJwt() throws Exception {
        ExampleHost.startServerAndSdk();
        Application app = RuntimeEnvironment.getApplication();
        List<String> results = new ArrayList<>();
        Gardafen.getInstance(app).loginWithToken("sso-test-1001", ExampleSdkHost.recordInto(results));
        ExampleHost.settle();
        assertEquals(List.of("success"), results);
        // Keeps the first token so the refreshed one can be told apart from it.
        String firstJwt = ApiInstance.gardafenAPI.jwt.token;

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm's PendingIntent must target the receiver; it is read through Robolectric's
        // shadow.
        assertEquals(JWTRefreshReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Firing the alarm delivers the intent to the receiver, which queues the service.
        alarms.fireAlarm(alarm);
        ExampleHost.settle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(JWTRefreshService.class.getName(), started.getComponent().getClassName());
        // The intent service does not run by itself here, so it is created and its handleIntent is
        // called directly.
        Robolectric.buildIntentService(JWTRefreshService.class, started).create().handleIntent();
        ExampleHost.settle();

        assertTrue(Files.readString(ExampleHost.serverLog).contains("POST /authentication/token_refresh -> 200"));
        assertNotEquals(firstJwt, ApiInstance.gardafenAPI.jwt.token);
        // The domain of the new token is also checked, so the refresh kept a member token.
        assertEquals("Member", ApiInstance.gardafenAPI.jwt.domain);
    }
}
