package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.gardafen.members.sdk.controllers.ConsultationListViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J6/J7 and S8: a visit requested from the home screen is listed, then read and cancelled through the SDK facade. */
@RunWith(RobolectricTestRunner.class)
public class ConsultTest {

    /** The home screen's card button with the given field name. */
    private static View homeButton(String name) {
        for (BaseViewController card : ExampleHost.top().childVC) {
            if (card.fields.containsKey(name)) return card.fields.get(name);
        }
        throw new AssertionError("no " + name + " on " + ExampleHost.describe());
    }

    private static JSONArray getConsults(Gardafen sdk) throws Exception {
        List<Object> results = new ArrayList<>();
        sdk.getConsults(new Gardafen.OnCompleteWithJSONArrayListener() {
            @Override
            public void onSuccess(JSONArray consults) {
                results.add(consults);
            }

            @Override
            public void onFailure(int code, String errorMessage) {
                results.add("failure " + code + " " + errorMessage);
            }
        });
        ExampleHost.settle();
        assertTrue(results.toString(), results.size() == 1 && results.get(0) instanceof JSONArray);
        return (JSONArray) results.get(0);
    }

    @Test
    public void requestedVisitIsListedThenCancelledThroughTheSdk() throws Exception {
        ExampleHost.startAndLogIn();

        homeButton("HomeCardRequestButton").performClick();
        ExampleHost.settle();
        assertEquals("RequestConsult", ExampleHost.top().screenData.name);
        ((FormTextFieldContainer) ExampleHost.top().fields.get("reason")).setTextValue("Sore throat");
        ExampleHost.top().fields.get("submit").performClick();
        ExampleHost.settle();
        assertEquals("ConsultRequested", ExampleHost.top().screenData.name);
        assertTrue(ExampleHost.describe().contains("Your visit #5001 is Requested."));
        assertTrue(ExampleHost.describe().contains("Sore throat"));

        // back home (the first press closes the keyboard the reason field opened), then "Your visits"
        for (int i = 0; i < 3; i++) {
            MainActivity.mainActivity.onBackPressed();
            ExampleHost.settle();
        }
        assertEquals("MyGardafen", ExampleHost.top().screenData.name);
        homeButton("HomeCardConsultsButton").performClick();
        ExampleHost.settle();
        ConsultationListViewController list = (ConsultationListViewController) ExampleHost.top();
        assertEquals(1, list.tableRows.size());
        assertEquals("Sore throat", list.tableRows.get(0).rawData.getString("reason"));
        assertTrue(ExampleHost.describe().contains(list.tableRows.get(0).rightLabel));

        Gardafen sdk = Gardafen.getInstance(RuntimeEnvironment.getApplication());
        JSONArray consults = getConsults(sdk);
        assertEquals(1, consults.length());
        assertEquals("Requested", consults.getJSONObject(0).getString("consult_status"));
        List<String> results = new ArrayList<>();
        sdk.cancelConsult(consults.getJSONObject(0).getString("consultation_id"), ExampleSdkHost.recordInto(results));
        ExampleHost.settle();
        assertEquals(List.of("success"), results);
        assertEquals("Cancelled", getConsults(sdk).getJSONObject(0).getString("consult_status"));
    }
}
