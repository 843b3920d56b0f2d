/*
 * Covers activation of an unregistered member through the employer. The path runs from the login
 * screen's activate toggle through the call type and company lookup, then the account form, the
 * terms agreement and the location permission step, and ends at home. The long test chains these
 * steps. The static helpers, which AgreementTest reuses, each start from the screen the previous
 * step leaves and settle the looper, so the next screen is on top when they return.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.shared.SearchViewController;
import com.gardafen.members.sdk.views.FormCheckboxContainer;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    @Test
    public void unregisteredMemberActivatesThroughEmployerTermsAndPermissionsThenLogsInWithTheNewPassword() throws Exception {
        // first member test, the PIN set and turned off again (the name held in memory), logs out
        ExampleHost.startAndLogIn();
        PinTest.openPinSettings();
        ExampleHost.top().fields.get("pinSwitch").performClick();
        ExampleHost.settle();
        PinTest.enterPin("1357");
        PinTest.enterPin("1357");
        ExampleHost.top().fields.get("pinSwitch").performClick();
        ExampleHost.settle();
        PinTest.enterPin("1357");
        MainActivity.mainActivity.showLogoutAlertView();
        ExampleHost.clickText(MainActivity.mainActivity.alertViewInnerContainer, "Log out");
        ExampleHost.settle();

        // This data file's unregistered member gets an error but stays on the login screen, where
        // the activate toggle used next lives.
        ExampleHost.logIn("newbie", "secret2");
        assertEquals("AuthorizationLogin", ExampleHost.top().screenData.name);
        assertEquals("Member not registered", AccountTest.error());

        openAccountForm();
        assertTrue(ExampleHost.describe().contains("Member of Acme Corporation"));
        type("first_name", "New");
        type("last_name", "Member");
        type("username", "newmember");
        type("password", "Fresh-start1");
        // This confirmation differs on purpose. The sign-up button is still enabled, and the
        // mismatch is reported only after the tap, with the account form still on screen.
        type("password_confirmation", "Fresh-start2");
        // Settling lets the form react to the typed text before the enabled state of the sign-up
        // button is checked.
        ExampleHost.settle();
        assertTrue(ExampleHost.top().fields.get("signUpButton").isEnabled());
        ExampleHost.top().fields.get("signUpButton").performClick();
        ExampleHost.settle();
        assertEquals("ActivationAccount", ExampleHost.top().screenData.name);
        assertEquals("The passwords do not match.", AccountTest.error());

        type("password_confirmation", "Fresh-start1");
        readAndAcceptTerms();
        ExampleHost.top().fields.get("signUpButton").performClick();
        ExampleHost.settle();
        assertEquals("ActivationPermissions", ExampleHost.top().screenData.name);

        allowLocation();
        assertEquals("MyGardafen", ExampleHost.top().screenData.name);
        // The session now belongs to the new username, with member id 2003 taken from the
        // backend's data.
        assertEquals("newmember", ApiInstance.data.currentUser().getUsername());
        assertEquals("2003", ApiInstance.data.currentUser().getMemberID());
        assertTrue(ExampleHost.describe().contains("Hello New"));

        // Logging out and back in with the new password proves the password was stored on the
        // backend and not only kept in the session.
        ExampleHost.clickText(ExampleHost.top().rootView, "Settings");
        ExampleHost.settle();
        ExampleHost.top().fields.get("logOut").performClick();
        ExampleHost.settle();
        ExampleHost.clickText(MainActivity.mainActivity.alertViewInnerContainer, "Log out");
        ExampleHost.settle();
        assertEquals("AuthorizationLogin", ExampleHost.top().screenData.name);

        ExampleHost.logIn("newmember", "Fresh-start1");
        assertEquals("MyGardafen", ExampleHost.top().screenData.name);
        assertEquals("newmember", ApiInstance.data.currentUser().getUsername());
    }

    /**
     * Sets the EditText's text directly, unlike AccountTest.type, which calls setTextValue. The
     * form's text listeners run as they would for typing.
     */
    static void type(String field, String text) {
        ((FormTextFieldContainer) ExampleHost.top().fields.get(field)).editTextView.setText(text);
    }

    /** Starts the app and fills the account form with a free username and matching passwords. */
    static void startAtFilledAccountForm() throws Exception {
        ExampleHost.start();
        openAccountForm();
        type("first_name", "New");
        type("last_name", "Member");
        type("username", "newmember");
        type("password", "Fresh-start1");
        type("password_confirmation", "Fresh-start1");
        ExampleHost.settle();
    }

    /** From the login screen's activate toggle to the account form of the employer found by its first letters. */
    static void openAccountForm() throws Exception {
        ExampleHost.top().fields.get("activateButton").performClick();
        ExampleHost.settle();
        assertEquals("ActivationCallType", ExampleHost.top().screenData.name);
        ExampleHost.top().fields.get("lookupButton").performClick();
        ExampleHost.settle();
        assertEquals("ActivationLookup", ExampleHost.top().screenData.name);

        SearchViewController search = (SearchViewController) ExampleHost.top();
        type("company", "acm");
        ExampleHost.settle();
        // "acm" must match exactly one company. The row's text comes from a fresh getView and is
        // compared in the layout ExampleHost.texts produces.
        assertEquals(1, search.searchResultsAdapter.getCount());
        assertEquals("  Acme Corporation\n", ExampleHost.texts(search.searchResultsAdapter.getView(0, null, null)));
        // A second getView builds another view for position 0. Clicking it selects the company,
        // and continueButton then opens that company's account form.
        search.searchResultsAdapter.getView(0, null, null).performClick();
        ExampleHost.settle();
        ExampleHost.top().fields.get("continueButton").performClick();
        ExampleHost.settle();
        assertEquals("ActivationAccount", ExampleHost.top().screenData.name);
    }

    /** The terms must be read first: tapping the box opens the agreement, the box stays unchecked; OK works once the whole page shows. */
    static void readAndAcceptTerms() throws Exception {
        FormCheckboxContainer terms = (FormCheckboxContainer) ExampleHost.top().fields.get("terms");
        ((ViewGroup) terms.getCheckbox()).getChildAt(0).performClick();
        ExampleHost.settle();
        assertFalse(terms.getCheckbox().isChecked());
        WebView page = MainActivity.mainActivity.findViewById(R.id.modal_webview);
        assertEquals(GardafenAPI.tasBaseUrl + "/agreements/terms", shadowOf(page).getLastLoadedUrl());
        View ok = MainActivity.mainActivity.findViewById(R.id.modal_webview_done_button);
        assertFalse(ok.isEnabled());
        // Robolectric loads no page, so onPageFinished is called by hand with the last loaded URL.
        // That call is what enables OK.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        ExampleHost.settle();
        assertTrue(ok.isEnabled());
        ok.performClick();
        ExampleHost.settle();
        assertTrue(terms.getCheckbox().isChecked());
    }

    /** The permissions step on a device with location on: Allow asks for the permission; once granted, AllSet moves on to home by itself. */
    static void allowLocation() throws Exception {
        // Location services are switched on first, so that the permissions step takes its path of
        // asking for the permission.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        ExampleHost.top().fields.get("requestServicesButton").performClick();
        ExampleHost.settle();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric shows no permission dialog. The grant is set on the application, and the
        // result is delivered to MainActivity by hand.
        MainActivity.mainActivity.onRequestPermissionsResult(12345,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        allSetMovesOn();
    }

    /** AllSet asks for its screen action 1.5 s after it shows (whether or not settling already ran the clock that far). */
    static void allSetMovesOn() throws Exception {
        ExampleHost.settle();
        // Settling may or may not have reached the 1.5 s delay, so the clock is moved 1500 ms on
        // here and the resulting request is settled afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        ExampleHost.settle();
    }
}
