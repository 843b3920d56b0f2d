package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PharmacySearchTest {

    @Test
    public void zipSearchListsOnlyTheServersMatches() throws Exception {
        // Android's own spinner: selection events on a change only, after layout, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ExampleHost.startAndLogIn();
        ExampleHost.clickText(ExampleHost.top().rootView, "Settings");
        ExampleHost.settle();
        ExampleHost.top().fields.get("pharmacies").performClick();
        ExampleHost.settle();
        ExampleHost.clickText(ExampleHost.top().rootView, "Add a Pharmacy");
        ExampleHost.settle();
        assertEquals("PharmacyAddSearch", ExampleHost.shown().screenData.name);

        // search by zip code: pick it, type the zip and press the keyboard's action
        ((FormTextFieldContainer) ExampleHost.shown().fields.get("searchBy")).dropDown.setSelection(1);
        ExampleHost.settle();
        FormTextFieldContainer zip = (FormTextFieldContainer) ExampleHost.shown().fields.get("zipCode");
        zip.setTextValue("627");
        zip.editTextView.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        ExampleHost.settle();

        assertEquals("PharmacyMapScreen", ExampleHost.shown().screenData.name);
        String shown = ExampleHost.texts(ExampleHost.shown().rootView);
        assertTrue(shown, shown.contains("Main Street Pharmacy") && shown.contains("Lakeside Drugs"));
        assertFalse(shown, shown.contains("Harbor Pharmacy"));
        // one page holds both: no "Show more" under them
        assertFalse(shown, shown.toLowerCase().contains("show more"));
    }
}
