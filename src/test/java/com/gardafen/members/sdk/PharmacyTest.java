/*
 * Manages saved pharmacies from Account. The test adds one from a zip-code search and one typed in
 * by hand, removes the first, reopens the list to see the removal kept, then searches by device
 * location. searchByZip and type are also called from other tests. Both act on the screen that
 * shown() returns, so they must run only while the search form or manual form is up. The
 * real-spinner property makes selection events fire only on a change and after layout, which is
 * why each setSelection is followed by settle().
 */
package com.gardafen.members.sdk;

import static com.gardafen.members.sdk.ExampleHost.clickText;
import static com.gardafen.members.sdk.ExampleHost.settle;
import static com.gardafen.members.sdk.ExampleHost.shown;
import static com.gardafen.members.sdk.ExampleHost.texts;
import static com.gardafen.members.sdk.ExampleHost.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.inputmethod.EditorInfo;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PharmacyTest {

    @Test
    public void addFromSearchAndByHandThenRemoveOne() throws Exception {
        // The property must be set before any spinner is built, so it comes ahead of opening
        // Account.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        AccountTest.openAccount();
        top().fields.get("pharmacies").performClick();
        settle();
        assertEquals("PharmacyList", top().screenData.name);
        assertTrue(texts(top().rootView).contains("You have no saved pharmacies"));

        searchByZip("627");
        clickText(shown().rootView, "Lakeside Drugs");
        settle();
        assertEquals("PharmacyList", shown().screenData.name);
        assertTrue(texts(top().rootView).contains("Lakeside Drugs"));

        searchByZip("627");
        clickText(shown().rootView, "Add a pharmacy manually");
        settle();
        assertEquals("PharmacyNewManual", shown().screenData.name);
        // Manual form fields are keyed by dotted paths into the form's data, e.g.
        // manual_pharmacy.address.city.
        type("manual_pharmacy.pharmacy_nm", "Corner Chemist");
        type("manual_pharmacy.phone.phone_number", "2175550188");
        type("manual_pharmacy.address.address_line1", "3 Elm Road");
        type("manual_pharmacy.address.city", "Springfield");
        type("manual_pharmacy.address.state_province", "IL");
        type("manual_pharmacy.address.postal", "62702");
        clickText(shown().rootView, "Save");
        settle();
        assertEquals("PharmacyList", shown().screenData.name);
        String list = texts(top().rootView);
        assertTrue(list, list.contains("Lakeside Drugs") && list.contains("Corner Chemist") && list.contains("3 Elm Road"));

        clickText(top().rootView, "Lakeside Drugs");
        settle();
        assertEquals("PharmacyDetail", top().screenData.name);
        assertTrue(texts(top().rootView).contains("(217) 555-0144"));
        clickText(top().rootView, "Remove");
        settle();
        assertEquals("PharmacyList", top().screenData.name);
        assertFalse(texts(top().rootView).contains("Lakeside Drugs"));

        // the store keeps it: the list comes back the same
        MainActivity.mainActivity.onBackPressed();
        settle();
        top().fields.get("pharmacies").performClick();
        settle();
        list = texts(top().rootView);
        assertTrue(list, list.contains("Corner Chemist") && !list.contains("Lakeside Drugs"));

        // by the device's location: the pharmacies within the radius of it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location permission is granted and the device is placed at these coordinates; search
        // type 2 then looks near them, and Harbor Pharmacy must fall outside the radius.
        GeofenceTest.moveTo(39.7784, -89.6722);
        clickText(top().rootView, "Add a Pharmacy");
        settle();
        ((FormTextFieldContainer) shown().fields.get("searchBy")).dropDown.setSelection(2);
        settle();
        clickText(shown().rootView, "Search");
        settle();
        assertEquals("PharmacyMapScreen", shown().screenData.name);
        String found = texts(shown().rootView);
        assertTrue(found, found.contains("Lakeside Drugs") && found.contains("Main Street Pharmacy") && !found.contains("Harbor Pharmacy"));
    }

    /** From the pharmacy list: its search, by zip code. */
    static void searchByZip(String zip) throws Exception {
        clickText(top().rootView, "Add a Pharmacy");
        settle();
        ((FormTextFieldContainer) shown().fields.get("searchBy")).dropDown.setSelection(1);
        settle();
        FormTextFieldContainer field = (FormTextFieldContainer) shown().fields.get("zipCode");
        field.setTextValue(zip);
        // The editor action on the zip field runs the search, so no Search button is pressed here.
        field.editTextView.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        settle();
    }

    /**
     * A missing field key or a field that is not a FormTextFieldContainer makes this throw instead
     * of typing.
     */
    static void type(String field, String text) {
        ((FormTextFieldContainer) shown().fields.get(field)).setTextValue(text);
    }
}
