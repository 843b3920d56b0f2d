/*
 * Drives the billing form of Account through the helpers in AccountTest and ExampleHost. The
 * member starts with no card, fills in a card and an address, and saves, which returns to the
 * settings screen. Reopening the form shows only the card brand and its last four digits, 1111,
 * and keeps the city. The card number field comes back empty. The test also checks that the full
 * number never appears in the store.json file that the backend writes beside its log.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountBillingTest {

    @Test
    public void savedCardShowsItsLastFourDigits() throws Exception {
        AccountTest.openAccount();
        AccountTest.tap("billing");
        assertEquals("AccountBillingEdit", ExampleHost.top().screenData.name);
        assertTrue(ExampleHost.describe().contains("No card on file"));
        assertEquals("Test", AccountTest.text("cc_info.first_nm"));
        AccountTest.type("cc_info.last_nm", "User");
        AccountTest.type("cc_info.masked_card_number", "4111111111111111");
        AccountTest.type("exp_month", "09");
        AccountTest.type("exp_year", "2031");
        AccountTest.type("cc_info.address1", "12 Harbor Road");
        AccountTest.type("cc_info.city", "Portland");
        AccountTest.type("cc_info.state", "ME");
        AccountTest.type("cc_info.zip", "04101");
        AccountTest.tap("saveButton");
        assertEquals("AccountSettings", ExampleHost.top().screenData.name);

        AccountTest.tap("billing");
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("Visa ending in 1111"));
        assertEquals("Portland", AccountTest.text("cc_info.city"));
        assertEquals("", AccountTest.text("cc_info.masked_card_number"));
        // store.json sits in the same directory as ExampleHost.serverLog, so this reads what the
        // backend stored on disk and not what the app holds.
        String store = Files.readString(ExampleHost.serverLog.resolveSibling("store.json"));
        assertFalse(store.contains("4111111111111111"));
    }
}
