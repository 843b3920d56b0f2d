/*
 * Holds the form helpers that the other Account test classes share, plus two tests of its own.
 * Each helper works on ExampleHost.top(), the topmost screen controller, and looks up views in its
 * fields by field name. tap and error settle the looper afterwards, so the next screen or error is
 * in place before the caller reads it. The first test saves profile data and contact preferences,
 * then reopens both to read them back. The second builds a phone field by hand to check its
 * validation.
 */
package com.gardafen.members.sdk;

import static com.gardafen.members.sdk.ExampleHost.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.SettingsLandingViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import java.net.HttpURLConnection;
import java.net.URL;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** Logs the data file's member in and opens Account from the home card. */
    static void openAccount() throws Exception {
        ExampleHost.startAndLogIn();
        ExampleHost.clickText(top().rootView, "Settings");
        ExampleHost.settle();
        assertEquals("AccountSettings", top().screenData.name);
        assertEquals(SettingsLandingViewController.class, top().getClass());
    }

    static void tap(String field) throws Exception {
        top().fields.get(field).performClick();
        ExampleHost.settle();
    }

    /**
     * Sets the value with setTextValue and doesn't settle, so a later tap is what sends it. The
     * cast fails for a field that is not a text field.
     */
    static void type(String field, String text) {
        ((FormTextFieldContainer) top().fields.get(field)).setTextValue(text);
    }

    static String text(String field) {
        return ((FormTextFieldContainer) top().fields.get(field)).getFieldValue();
    }

    /** The error shown, which is then dismissed. */
    static String error() throws Exception {
        // errorViewShowing decides whether any text is read, and with no error up the result is
        // the empty string. The click and settle run either way.
        String shown = MainActivity.mainActivity.errorViewShowing ? MainActivity.mainActivity.errorView.getText().toString() : "";
        MainActivity.mainActivity.errorView.performClick();
        ExampleHost.settle();
        return shown;
    }

    /** Posts to the backend as the logged-in app does, for data that other jobs make. */
    static void post(String path, String type, byte[] body) throws Exception {
        // The URL joins tasBaseUrl and the relative path. The Authorization header reuses the
        // logged-in API's credentials, so this works only after a login.
        HttpURLConnection request = (HttpURLConnection) new URL(GardafenAPI.tasBaseUrl + "/" + path).openConnection();
        request.setRequestProperty("Authorization", ApiInstance.gardafenAPI.credentials);
        request.setRequestProperty("Content-Type", type);
        request.setDoOutput(true);
        request.getOutputStream().write(body);
        // getResponseCode sends the request and waits for the answer. Any status other than 200
        // fails the test.
        assertEquals(200, request.getResponseCode());
    }

    @Test
    public void profileAndContactPreferencesAreStoredAndShownOnTheNextOpen() throws Exception {
        openAccount();
        tap("profile");
        assertEquals("AccountProfileEdit", top().screenData.name);
        assertEquals("Test", text("first_nm"));
        type("first_nm", "Ann");
        type("last_nm", "Example");
        type("email_address", "ann@example.org");
        type("phone", "(555) 123-4567");
        type("dob", "04/12/1980");
        type("addresses.0.address_line_1", "12 Harbor Road");
        type("addresses.0.city", "Portland");
        type("addresses.0.state", "ME");
        type("addresses.0.postal", "04101");
        tap("saveButton");
        assertEquals("AccountSettings", top().screenData.name);
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("Ann Example"));

        tap("profile");
        assertEquals("ann@example.org", text("email_address"));
        assertEquals("Portland", text("addresses.0.city"));
        // back (the first press may only close the keyboard)
        for (int i = 0; i < 2 && !top().screenData.name.equals("AccountSettings"); i++) {
            MainActivity.mainActivity.onBackPressed();
            ExampleHost.settle();
        }

        // contact preferences: the saved form pops itself; its switches show the stored choice
        tap("contactPreferences");
        assertEquals("AccountContactPreferences", top().screenData.name);
        assertFalse(((FormCellWithSwitch) top().fields.get("sms_opt_in")).isChecked());
        // The stored SMS choice starts off, so this one click turns it on. email_opt_in is never
        // touched, and after the save it must still read off.
        top().fields.get("sms_opt_in").performClick();
        tap("saveButton");
        assertEquals("AccountSettings", top().screenData.name);
        tap("contactPreferences");
        assertTrue(((FormCellWithSwitch) top().fields.get("sms_opt_in")).isChecked());
        assertFalse(((FormCellWithSwitch) top().fields.get("email_opt_in")).isChecked());
    }

    @Test
    public void phoneWhoseFieldDataNamesNoPatternIsCheckedAgainstTheDefaultOne() throws Exception {
        ExampleHost.start();
        // The field is built by hand with an empty field_data object, so for the
        // TDFieldOptionPhoneNumber option the container has to fall back to its default pattern.
        Field field = new Field();
        field.name = "phone";
        field.type = FormTextFieldContainer.TYPE;
        field.screen = top().screenData;
        field.params.add("TDFieldOptionPhoneNumber");
        field.data.put("field_data", new JSONObject());
        FormTextFieldContainer phone = new FormTextFieldContainer(MainActivity.mainActivity, top(), field);
        phone.setTextValue("(555) 123-4567");
        assertTrue(phone.isValid());
    }
}
