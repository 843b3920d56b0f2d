/*
 * Walks the security form of Account through its error cases and a successful password change. It
 * then logs out and proves that the old password is refused and the new one opens home. Each
 * AccountTest.error call reads the shown error and dismisses it, so the next step starts with no
 * error on screen.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountSecurityTest {

    @Test
    public void changedPasswordIsTheOneTheNextLoginNeeds() throws Exception {
        AccountTest.openAccount();
        AccountTest.tap("security");
        assertEquals("AccountSecurityEdit", ExampleHost.top().screenData.name);
        // the question form, left without an answer, doesn't keep the password form from sending its fields
        AccountTest.tap("questionButton");
        assertEquals("Answer field is invalid", AccountTest.error());
        AccountTest.type("old_password", "wrong");
        AccountTest.type("password", "n3wSecret");
        AccountTest.type("password_confirmation", "n3wSecret");
        AccountTest.tap("passwordButton");
        assertEquals("Your current password is incorrect.", AccountTest.error());
        // Only the confirmation changes here. The new password typed above is kept, so the
        // mismatch is the only fault the form can report.
        AccountTest.type("old_password", "secret1");
        AccountTest.type("password_confirmation", "other");
        AccountTest.tap("passwordButton");
        assertEquals("The new password and its confirmation do not match.", AccountTest.error());
        AccountTest.type("password_confirmation", "n3wSecret");
        AccountTest.tap("passwordButton");
        assertEquals("AccountSettings", ExampleHost.top().screenData.name);

        AccountTest.tap("logOut");
        // logOut only opens a confirmation alert, and the member is signed out once its Log out
        // button is clicked and the looper settles.
        ExampleHost.clickText(MainActivity.mainActivity.alertViewInnerContainer, "Log out");
        ExampleHost.settle();
        ExampleHost.logIn("test", "secret1");
        assertEquals("AuthorizationLogin", ExampleHost.top().screenData.name);
        assertEquals("Invalid username and/or password.", AccountTest.error());
        ExampleHost.logIn("test", "n3wSecret");
        assertEquals("MyGardafen", ExampleHost.top().screenData.name);
    }
}
