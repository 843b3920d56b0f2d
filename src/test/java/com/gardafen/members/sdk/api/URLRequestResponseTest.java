/*
 * Checks both directions of a screen request. URLRequest collects parameters from a live login
 * screen's fields and then its hidden fields. URLResponse unpacks a reply into screens to store,
 * errors, member data and authentication. The test starts the server and SDK, builds MainActivity
 * so a login controller is on top, and registers an error listener so it can see which errors are
 * shown to the user.
 */
package com.gardafen.members.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.ExampleHost;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class URLRequestResponseTest {

    /**
     * Builds a bare Field carrying only a name and a text, in the form hidden fields take.
     */
    static Field hidden(String name, String text) {
        Field f = new Field();
        f.name = name;
        f.text = text;
        return f;
    }

    @Test
    public void requestTakesFieldsByKeyThenHiddenFieldsAndReplyGivesScreensErrorsAndAuth() throws Exception {
        Context app = ExampleHost.startServerAndSdk();
        ExampleHost.setAppHelper();
        Robolectric.buildActivity(MainActivity.class).setup();
        ExampleHost.settle();
        List<String> shown = new ArrayList<>();
        // Records every error message the SDK reports through the listener.
        Gardafen.getInstance(app).setOnErrorEventListener((error, loggedIn) -> shown.add(error));

        BaseViewController login = ExampleHost.top();
        ((FormTextFieldContainer) login.fields.get("username")).setTextValue("ana");
        ((FormTextFieldContainer) login.fields.get("password")).setTextValue("pw");
        ((FieldValueHandler) login.fields.get("password")).getField().requestKey = "secret";
        // The hidden username collides with the field's name, and member_id exists only as a
        // hidden field.
        login.screenData.hiddenFields.add(hidden("username", "from-hidden"));
        login.screenData.hiddenFields.add(hidden("member_id", "42"));
        URLRequest request = new URLRequest();
        request.addParamsFromBaseViewController(login);
        // Fields are added before hidden fields and are not overwritten, so "ana" is kept and
        // "from-hidden" is dropped.
        assertEquals("ana", request.params.get("username"));           // a field wins over a hidden one
        assertEquals("pw", request.params.get("secret"));
        assertFalse(request.params.containsKey("password"));
        assertEquals("42", request.params.get("member_id"));

        URLResponse reply = new URLResponse(MainActivity.mainActivity, new JSONObject("{'show_screens':true,'errors':['Date is invalid.'],"
                + "'screens':[{'name':'Notice','identifier':'Notice.1','osController':{'iOS':'BaseViewController'}}],"
                + "'response_data':{'authentication':{'error_code':21},'member':{'first_nm':'Ana'}}}"));
        // Settles so work the response posted to the main looper, such as storing screens and
        // showing errors, has run.
        ExampleHost.settle();
        assertTrue(reply.shouldShowScreens());
        assertEquals("Notice.1", ApiInstance.data.getScreenByName("Notice").identifier);
        // A plain error string in the reply gets code 4000.
        assertEquals("4000 Date is invalid.", reply.responseErrors.get(0).code + " " + reply.responseErrors.get(0).errorString);
        assertFalse(reply.hasAuthentication());
        // An authentication block with error_code 21 means no authentication, and it reaches the
        // error listener as "Login Expired.".
        assertEquals(List.of("Login Expired."), shown);
        assertEquals("Ana", reply.responseMember.getString("first_nm"));

        URLResponse loggedIn = new URLResponse(MainActivity.mainActivity, new JSONObject(
                "{'response_data':{'authentication':{'person_id':'7','authentication_token':'t'}}}"));
        assertTrue(loggedIn.hasAuthentication());
        // Without show_screens, shouldShowScreens is false even though the reply carries
        // authentication.
        assertFalse(loggedIn.shouldShowScreens());
        // A reply that carries person_id and authentication_token leaves the API holding
        // credentials.
        assertTrue(ApiInstance.gardafenAPI.hasCredentials());
    }
}
