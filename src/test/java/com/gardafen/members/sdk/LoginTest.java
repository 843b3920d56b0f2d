package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.views.FormTextFieldContainer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static void logIn(String username, String password) throws Exception {
        ((FormTextFieldContainer) ExampleHost.top().fields.get("username")).setTextValue(username);
        ((FormTextFieldContainer) ExampleHost.top().fields.get("password")).setTextValue(password);
        ExampleHost.top().fields.get("nextButton").performClick();
        ExampleHost.settle();
    }

    @Test
    public void wrongPasswordShowsTheErrorAndRightOneOpensHomeWithMenu() throws Exception {
        ExampleHost.startServerAndSdk();
        ExampleHost.setAppHelper();
        Robolectric.buildActivity(MainActivity.class).setup();
        ExampleHost.settle();

        logIn("test", "wrong");
        assertEquals("AuthorizationLogin", ExampleHost.top().screenData.name);
        assertEquals("Invalid username and/or password.", MainActivity.mainActivity.errorView.getText().toString());
        assertNull(ApiInstance.data.currentUser());

        logIn("test", "secret1");
        assertEquals("MyGardafen", ExampleHost.top().screenData.name);
        assertEquals("test", ApiInstance.data.currentUser().getUsername());
        assertTrue(ExampleHost.describe().contains("REQUEST A VISIT"));
        assertEquals("  Home\n  Messages\n", ExampleHost.texts(MainActivity.mainActivity.menuHandler.menuContentContainer));
    }
}
