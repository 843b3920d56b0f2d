/*
 * Walks an authorized consenter through add, edit and delete on the account's consenter list, with
 * the app running under Robolectric. AccountTest helpers open the account and tap or type into
 * fields, and ExampleHost.settle runs the pending work. Each check reads either the top screen's
 * name or the host's text description. The add form is read from the navigation controller's
 * presented modal, while the edit form becomes the top screen itself. All steps share one stored
 * list, so each relies on the one before.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthorizedConsentersTest {

    @Test
    public void consenterIsAddedEditedAndRemoved() throws Exception {
        AccountTest.openAccount();
        AccountTest.tap("consenters");
        assertEquals("AccountAuthorizedConsenters", ExampleHost.top().screenData.name);
        ExampleHost.clickText(ExampleHost.top().rootView, "Add an authorized consenter");
        ExampleHost.settle();
        // The new-consenter form is presented over the list, so its fields are read from the
        // presented controller, not from top().
        BaseViewController modal = MainActivity.mainActivity.navigationController.presentedViewController;
        assertEquals("AccountAuthorizedConsenterNew", modal.screenData.name);
        ((FormTextFieldContainer) modal.fields.get("first_nm")).setTextValue("Rosa");
        ((FormTextFieldContainer) modal.fields.get("last_nm")).setTextValue("Diaz");
        ((FormTextFieldContainer) modal.fields.get("home_phone")).setTextValue("(207) 555-0188");
        modal.fields.get("saveButton").performClick();
        ExampleHost.settle();
        assertEquals("AccountAuthorizedConsenters", ExampleHost.top().screenData.name);
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("Rosa Diaz"));

        ExampleHost.clickText(ExampleHost.top().rootView, "Rosa Diaz");
        ExampleHost.settle();
        assertEquals("AccountAuthorizedConsenterEdit", ExampleHost.top().screenData.name);
        assertEquals("(207) 555-0188", AccountTest.text("home_phone"));
        AccountTest.type("first_nm", "Rose");
        AccountTest.tap("saveButton");
        assertEquals("AccountAuthorizedConsenters", ExampleHost.top().screenData.name);
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("Rose Diaz"));

        ExampleHost.clickText(ExampleHost.top().rootView, "Rose Diaz");
        ExampleHost.settle();
        AccountTest.tap("deleteButton");
        assertEquals("AccountAuthorizedConsenters", ExampleHost.top().screenData.name);
        // Only the shared surname is checked, so neither the old name nor the edited one may
        // remain.
        assertFalse(ExampleHost.describe(), ExampleHost.describe().contains("Diaz"));
    }
}
