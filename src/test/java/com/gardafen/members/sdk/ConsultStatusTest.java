package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;

import android.util.Pair;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import java.util.HashMap;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A8: the waiting room's polling service reports a cancelled visit, and the member sees the status alert. */
@RunWith(RobolectricTestRunner.class)
public class ConsultStatusTest {

    @Test
    public void cancelledVisitShowsTheStatusAlertWithACallButton() throws Exception {
        ExampleHost.startAndLogIn();

        // a requested visit, cancelled on the server's side
        HashMap<String, Object> params = new HashMap<>();
        params.put("reason", "Sore throat");
        Pair<Boolean, Object> requested = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/request_consult/new", params, false);
        String consultId = ((JSONObject) requested.second).getJSONArray("screens").getJSONObject(0)
                .getJSONObject("hiddenFields").getString("consult_id");
        params.put("consult_id", consultId);
        assertEquals(true, ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET, "/cancel_consult", params, false).first);

        // the visit the waiting room polls for, as it stores it before starting the service
        ApiInstance.setPref("pref_consult_id", Long.parseLong(consultId));
        ApiInstance.setPref("pref_waiting_room_polling_start", System.currentTimeMillis());
        Robolectric.buildService(WaitingRoomPollingService.class).create().startCommand(0, 1);
        ExampleHost.settle();

        assertEquals("  Video Visit\n  Visit cancelled\n  CALL " + ApiInstance.activityHelper.getDisplayPhone() + "\n  NO\n",
                ExampleHost.texts(MainActivity.mainActivity.findViewById(R.id.alert_view)));
        assertEquals("Cancelled", ApiInstance.getPref("pref_consult_status", ""));
    }
}
