/*
 * Opens the consult screens that a host app reaches through the SDK's routes, each after an SDK
 * login done by ExampleSdkHost. Two tests first create a scheduled visit by posting straight to
 * the request endpoint, taking its id from the hidden fields of the response's first screen. Each
 * route call runs through ExampleSdkHost.sdkRoute, after which the top screen's name and text are
 * checked.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The consult routes a host app opens through the SDK (S6, backCare), in SDK mode as ExampleSdkHost starts it. */
@RunWith(RobolectricTestRunner.class)
public class ConsultSdkTest {

    @Before
    public void realSpinners() {
        // the request's dropdowns need Android's own spinner selection (see PharmacySearchTest)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /** A visit scheduled for tomorrow at 10:00 UTC, as the request posts it; returns its id. */
    private static String scheduledVisit() throws Exception {
        // Copied into a HashMap because Map.of is immutable and the date is added next.
        HashMap<String, Object> visit = new HashMap<>(Map.of("reason", "Sore throat", "mode", "SCH"));
        // Tomorrow's UTC date at 10:00, which the reschedule test later expects to see as
        // "Tomorrow, 10:00 AM".
        visit.put("request_dt", LocalDate.now(ZoneOffset.UTC).plusDays(1) + "T10:00:00Z");
        // The call returns a pair whose second member is the parsed response body.
        JSONObject requested = (JSONObject) ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/request_consult/new", visit, false).second;
        return requested.getJSONArray("screens").getJSONObject(0).getJSONObject("hiddenFields").getString("consult_id");
    }

    @Test
    public void sdkConsultDetailsShowsTheScheduledVisit() throws Exception {
        Gardafen sdk = ExampleSdkHost.sdkLogIn();
        String id = scheduledVisit();
        ExampleSdkHost.sdkRoute(listener -> sdk.consultDetails(id, listener));
        assertEquals("ConsultationDetail", ExampleHost.top().screenData.name);
        // describe() shows the visit heading, with its reason on the next, indented line.
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("Visit #" + id + ": Scheduled\n  Sore throat"));
    }

    @Test
    public void sdkRescheduleOpensTheScheduleOnTheStoredTime() throws Exception {
        Gardafen sdk = ExampleSdkHost.sdkLogIn();
        String id = scheduledVisit();

        ExampleSdkHost.sdkRoute(listener -> sdk.rescheduleConsult(id, listener));
        assertEquals("ConsultationReschedule", ExampleHost.top().screenData.name);
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("Tomorrow, 10:00 AM"));
    }

    @Test
    public void sdkBackCareRouteOpensTheRequestWithItsSpecialty() throws Exception {
        Gardafen sdk = ExampleSdkHost.sdkLogIn();
        ExampleSdkHost.sdkRoute(sdk::backCare);
        assertEquals("ConsultSearch", ExampleHost.top().screenData.name);
        // The route fills in the specialty field in advance.
        assertEquals("Back Care", ((FormTextFieldContainer) ExampleHost.top().fields.get("specialty_name")).getFieldValue());
    }
}
