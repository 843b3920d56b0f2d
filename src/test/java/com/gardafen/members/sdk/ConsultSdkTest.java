package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The consult routes a host app opens through the SDK (S6, backCare), in SDK mode as ExampleSdkHost starts it. */
@RunWith(RobolectricTestRunner.class)
public class ConsultSdkTest {

    @Before
    public void realSpinners() {
        // the request's dropdowns need Android's own spinner selection (see PharmacySearchTest)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /** The SDK host's member, logged in with the host's token. */
    private static Gardafen sdkLogIn() throws Exception {
        ExampleHost.startServerAndSdk();
        Gardafen sdk = Gardafen.getInstance(RuntimeEnvironment.getApplication());
        List<String> results = new ArrayList<>();
        sdk.loginWithToken("sso-test-1001", ExampleSdkHost.recordInto(results));
        for (int i = 0; i < 10 && results.isEmpty(); i++) ExampleHost.settle();
        assertEquals(List.of("success"), results);
        return sdk;
    }

    /** Runs an SDK route and shows the screen it opens, as the host's activity would. */
    private static void sdkRoute(Function<Gardafen.OnCompleteListener, TDTask> route) throws Exception {
        List<String> results = new ArrayList<>();
        route.apply(ExampleSdkHost.recordInto(results));
        ExampleHost.settle();
        assertEquals(List.of("success"), results);
        Robolectric.buildActivity(MainActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        ExampleHost.settle();
    }

    /** A visit scheduled for tomorrow at 10:00 UTC, as the request posts it; returns its id. */
    private static String scheduledVisit() throws Exception {
        HashMap<String, Object> visit = new HashMap<>(Map.of("reason", "Sore throat", "mode", "SCH"));
        visit.put("request_dt", LocalDate.now(ZoneOffset.UTC).plusDays(1) + "T10:00:00Z");
        JSONObject requested = (JSONObject) ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/request_consult/new", visit, false).second;
        return requested.getJSONArray("screens").getJSONObject(0).getJSONObject("hiddenFields").getString("consult_id");
    }

    @Test
    public void sdkConsultDetailsShowsTheVisitWithItsRating() throws Exception {
        Gardafen sdk = sdkLogIn();
        String id = scheduledVisit();
        sdkRoute(listener -> sdk.consultDetails(id, listener));
        assertEquals("ConsultationDetail", ExampleHost.top().screenData.name);
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("Visit #" + id + ": Scheduled\n  Sore throat"));
        assertTrue(ExampleHost.top().fields.get("rating") instanceof FormRatingWithButtons);
    }

    @Test
    public void sdkRescheduleOpensTheScheduleOnTheStoredTime() throws Exception {
        Gardafen sdk = sdkLogIn();
        String id = scheduledVisit();

        sdkRoute(listener -> sdk.rescheduleConsult(id, listener));
        assertEquals("ConsultationReschedule", ExampleHost.top().screenData.name);
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("Tomorrow, 10:00 AM"));
        ConsultTest.tap("save", "ConsultationSuccess");
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("Your visit #" + id + " is Scheduled."));
    }

    @Test
    public void sdkBackCareRouteOpensTheRequestWithItsSpecialty() throws Exception {
        Gardafen sdk = sdkLogIn();
        sdkRoute(sdk::backCare);
        assertEquals("ConsultSearch", ExampleHost.top().screenData.name);
        assertEquals("Back Care", ((FormTextFieldContainer) ExampleHost.top().fields.get("specialty_name")).getFieldValue());
    }
}
