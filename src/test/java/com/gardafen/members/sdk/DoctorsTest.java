/*
 * Drives the doctors feature through the UI against the backend replacement: it adds a doctor in a
 * form, edits it, removes it, then reopens the list to check the removal held. Each tap is
 * followed by settle() so server round trips finish before the next assertion. The screen name
 * checks confirm which controller is on show at each step.
 */
package com.gardafen.members.sdk;

import static com.gardafen.members.sdk.ExampleHost.clickText;
import static com.gardafen.members.sdk.ExampleHost.settle;
import static com.gardafen.members.sdk.ExampleHost.shown;
import static com.gardafen.members.sdk.ExampleHost.texts;
import static com.gardafen.members.sdk.ExampleHost.top;
import static com.gardafen.members.sdk.PharmacyTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.ProviderSide;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DoctorsTest {

    @Test
    public void addEditAndRemoveADoctor() throws Exception {
        // Set before openAccount starts the activity, so it is already in place when the specialty
        // drop-down is used below.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        AccountTest.openAccount();
        top().fields.get("doctors").performClick();
        settle();
        assertEquals("DoctorsList", top().screenData.name);

        clickText(top().rootView, "Add a Doctor");
        settle();
        // The new-doctor form is a presented modal, so shown() is needed here; top() would still
        // return the list beneath it.
        assertEquals("DoctorNew", shown().screenData.name);
        type("first_nm", "Alice");
        type("last_nm", "Grant");
        ((FormTextFieldContainer) shown().fields.get("provider_specialties.0.provider_taxonomy_cd")).dropDown.setSelection(3);
        settle();
        type("phone_faxes.0.phone_number", "(217) 555-0123");
        clickText(shown().rootView, "My primary care doctor");
        clickText(shown().rootView, "Save");
        settle();
        // After the save the modal is gone, so the list is the innermost screen again.
        assertEquals("DoctorsList", shown().screenData.name);
        String list = texts(top().rootView);
        assertTrue(list, list.contains("Alice Grant") && list.contains("Cardiology") && list.contains("(217) 555-0123")
                && list.contains("Primary Care Physician"));

        // with a second specialty on record, the first one (whose id the save sends) is preselected and kept
        ProviderSide.addSpecialty(ExampleHost.server, "Alice", "Pediatrics");
        clickText(top().rootView, "Alice Grant");
        settle();
        assertEquals("DoctorEdit", top().screenData.name);
        // The edit form is pushed rather than presented, so top() reaches it, and its fields are
        // filled from the saved record.
        assertEquals("Grant", ((FormTextFieldContainer) top().fields.get("last_nm")).getFieldValue());
        assertEquals("Cardiology", ((FormTextFieldContainer) top().fields.get("provider_specialties.0.provider_taxonomy_cd")).getFieldValue());
        ((FormTextFieldContainer) top().fields.get("last_nm")).setTextValue("Grant-Lee");
        clickText(top().rootView, "Save");
        settle();
        assertEquals("DoctorsList", top().screenData.name);
        list = texts(top().rootView);
        assertTrue(list, list.contains("Alice Grant-Lee") && list.contains("Cardiology"));

        clickText(top().rootView, "Alice Grant-Lee");
        settle();
        clickText(top().rootView, "Remove");
        settle();
        assertEquals("DoctorsList", top().screenData.name);
        assertFalse(texts(top().rootView).contains("Alice"));

        // the store keeps it: the list comes back the same
        MainActivity.mainActivity.onBackPressed();
        settle();
        top().fields.get("doctors").performClick();
        settle();
        assertFalse(texts(top().rootView).contains("Alice"));
    }
}
