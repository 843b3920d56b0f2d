/*
 * Checks engine rules by feeding JSON screens and actions to the running MainActivity and
 * asserting on what is built and shown. The rules covered are data passed with a screen action,
 * fields marked to be ignored, row sizing, URL actions with tracking keys, and a deep link stored
 * before login. Each test starts the backend replacement and the app through ExampleHost, then
 * drives actions through the top controller.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.utils.DeepLinkUtils;
import com.gardafen.members.sdk.utils.ScreenParser;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's rules, each through the screens and actions that MainActivity runs. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

    /**
     * A list screen whose tap action opens EngineDetail; its second field carries the ignore
     * option and should not be built. The single quotes parse because org.json reads JSON
     * leniently.
     */
    static final String LIST = "{'name':'EngineList','osController':{'iOS':'ListViewController'},'title':'List','progress':1,"
            + "'action':{'type':'screen','value':'EngineDetail'},"
            + "'fields':[{'name':'shown','type':'text','title':'Shown'},{'name':'ignored','type':'text','title':'Ignored','params':'TDFieldOptionIgnore'}]}";
    static final String DETAIL = "{'name':'EngineDetail','osController':{'iOS':'BaseViewController'},'title':'Detail','progress':1,'fields':[]}";

    /**
     * Parses an action from JSON, hands it to the top screen with a null second argument, and
     * waits for the requests it starts to finish.
     */
    static void run(String action) throws Exception {
        ExampleHost.top().handleAction(ScreenParser.parseAction(new JSONObject(action)), null);
        ExampleHost.settle();
    }

    @Test
    public void screenActionCarriesItsDataIgnoredFieldIsNotBuiltAndTappedRowReachesTheNextRequest() throws Exception {
        ExampleHost.startAndLogIn();
        // Saves both screens in the local store so the screen actions below can find them by name.
        ApiInstance.data.saveScreens(List.of(ScreenParser.parseScreenJson(new JSONObject(LIST), null, 1),
                ScreenParser.parseScreenJson(new JSONObject(DETAIL), null, 1)));

        // The list rows come from the action's data rather than from the server.
        run("{'type':'screen','value':'EngineList','data':{'rows':[{'title':'Row A','row_id':'a'},{'title':'Row B','row_id':'b'}]}}");
        assertEquals("EngineList", ExampleHost.top().screenData.name);
        String shown = ExampleHost.describe();
        assertTrue(shown, shown.contains("Shown") && shown.contains("Row A") && shown.contains("Row B"));
        assertFalse(shown.contains("Ignored"));

        ExampleHost.clickText(ExampleHost.top().rootView, "Row B");
        ExampleHost.settle();
        assertEquals("EngineDetail", ExampleHost.top().screenData.name);
        // The tapped row's row_id travels into the detail screen's request parameters.
        assertEquals("b", ExampleHost.top().urlRequest.params.get("row_id"));
    }

    @Test
    public void aThirdSizeFieldAfterARowOfTwoSizedLabelsIsBuilt() throws Exception {
        ExampleHost.startAndLogIn();
        // Two-thirds plus one third fills a row, and the zip field after it must still be built.
        ApiInstance.data.saveScreens(List.of(ScreenParser.parseScreenJson(new JSONObject(
                "{'name':'EngineRow','osController':{'iOS':'BaseViewController'},'title':'Row','progress':1,'fields':["
                + "{'name':'city','type':'formTextLabel','title':'City','params':'TDFieldOptionTwoThirdsSize'},"
                + "{'name':'state','type':'formTextLabel','title':'State','params':'TDFieldOptionThirdSize'},"
                + "{'name':'zip','type':'formTextLabel','title':'Zip','params':'TDFieldOptionThirdSize'}]}"), null, 1)));

        run("{'type':'screen','value':'EngineRow'}");
        assertEquals("EngineRow", ExampleHost.top().screenData.name);
        String shown = ExampleHost.describe();
        assertTrue(shown, shown.contains("City") && shown.contains("State") && shown.contains("Zip"));
    }

    @Test
    public void urlActionSendsItsMethodAndTellsTheHostItsTrackingKey() throws Exception {
        ExampleHost.startAndLogIn();
        List<String> heard = new ArrayList<>();
        // Records the name entry of every tracking event the SDK reports to the host.
        Gardafen.getInstance(MainActivity.mainActivity).setOnTrackingEventListener(data -> heard.add(data.get("name")));

        run("{'type':'url','value':'screens/files','method':'get','trackingKey':'Files opened'}");
        assertEquals("FilesList", ExampleHost.top().screenData.name);
        // The server log line shows that the action's method was used for the request.
        assertTrue(Files.readString(ExampleHost.serverLog).contains("GET /screens/files -> 200"));
        assertEquals(List.of("Files opened"), heard);
    }

    @Test
    public void storedDeepLinkRunsWhenTheHomeScreenStartsForAMemberWithoutPin() throws Exception {
        ExampleHost.start();
        // The link is stored before logging in and should run once the home screen starts.
        DeepLinkUtils.setDeepLinkParams("{\"action_type\":\"url\",\"mobile_url\":\"screens/files\"}");

        ExampleHost.logIn("test", "secret1");
        assertEquals("FilesList", ExampleHost.top().screenData.name);
        // Running the link clears the stored preference.
        assertNull(ApiInstance.getPref("pref_deep_link_params", null));
    }
}
