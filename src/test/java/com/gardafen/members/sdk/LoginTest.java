/*
 * Logs in first with a wrong password, which must leave the login screen with the server's error
 * and no current user. Then it logs in with the right one, which must open home with the visit
 * request and a side menu whose texts begin with Home and Messages.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void wrongPasswordShowsTheErrorAndRightOneOpensHomeWithMenu() throws Exception {
        ExampleHost.start();

        ExampleHost.logIn("test", "wrong");
        assertEquals("AuthorizationLogin", ExampleHost.top().screenData.name);
        assertEquals("Invalid username and/or password.", MainActivity.mainActivity.errorView.getText().toString());
        assertNull(ApiInstance.data.currentUser());

        ExampleHost.logIn("test", "secret1");
        assertEquals("MyGardafen", ExampleHost.top().screenData.name);
        assertEquals("test", ApiInstance.data.currentUser().getUsername());
        assertTrue(ExampleHost.describe().contains("REQUEST A VISIT"));
        // texts renders each text on its own line with two-space indentation, as the expected
        // start of the menu shows.
        assertTrue(ExampleHost.texts(MainActivity.mainActivity.menuHandler.menuContentContainer).startsWith("  Home\n  Messages\n"));
    }
}
