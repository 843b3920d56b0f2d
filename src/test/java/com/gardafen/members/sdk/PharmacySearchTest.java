package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PharmacySearchTest {

    @Test
    public void zipSearchListsOnlyTheServersMatches() throws Exception {
        // Android's own spinner: selection events on a change only, after layout, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        AccountTest.openAccount();
        ExampleHost.top().fields.get("pharmacies").performClick();
        ExampleHost.settle();
        PharmacyTest.searchByZip("627");

        assertEquals("PharmacyMapScreen", ExampleHost.shown().screenData.name);
        String shown = ExampleHost.texts(ExampleHost.shown().rootView);
        assertTrue(shown, shown.contains("Main Street Pharmacy") && shown.contains("Lakeside Drugs"));
        assertFalse(shown, shown.contains("Harbor Pharmacy"));
        // one page holds both: no "Show more" under them
        assertFalse(shown, shown.toLowerCase().contains("show more"));
    }
}
