/*
 * Checks that the invoices list shows a visit created by a direct backend post, and that tapping
 * the visit saves a PDF invoice and hands it to a PDF viewer. The visit is posted with
 * AccountTest.post before the list opens, so the first row is that visit. A viewer activity with
 * an ACTION_VIEW filter for application/pdf is registered in Robolectric's package manager before
 * the tap, so the app's view intent has an activity to resolve to.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.utils.Misc;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A class of its own, so a fresh JVM: the SDK keeps its first context in statics, and a download saved under an earlier test's files would miss this one's file provider. */
@RunWith(RobolectricTestRunner.class)
public class AccountInvoicesTest {

    @Test
    public void invoicesListTheVisitsAndOneOpensAsItsDocument() throws Exception {
        AccountTest.openAccount();
        AccountTest.post("screens/request_consult/new", "application/json", "{\"reason\":\"Sore throat\"}".getBytes(StandardCharsets.UTF_8));
        AccountTest.tap("invoices");
        assertEquals("AccountInvoices", ExampleHost.top().screenData.name);
        // Row labels have the form "Visit #<id>". Below, substring(7) drops the seven characters
        // of "Visit #" to leave the id, so "Visit #42" gives "42".
        String visit = ((ListViewController) ExampleHost.top()).tableRows.get(0).nameLabel;
        assertTrue(visit, visit.matches("Visit #\\d+"));
        assertTrue(ExampleHost.describe(), ExampleHost.describe().contains("Sore throat"));

        // a PDF viewer on the device
        Application app = RuntimeEnvironment.getApplication();
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, pdf);

        ExampleHost.clickText(ExampleHost.top().rootView, visit);
        ExampleHost.settle();
        Intent opened = shadowOf(MainActivity.mainActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/pdf", opened.getType());
        // ISO-8859-1 maps each byte to one char, so the binary PDF reads back without decoding
        // errors and its plain text parts can be searched.
        String document = Files.readString(new File(Misc.getSharedDocumentsDir(app), "gardafen.pdf").toPath(), StandardCharsets.ISO_8859_1);
        assertTrue(document.startsWith("%PDF"));
        assertTrue(document.contains("Invoice for visit #" + visit.substring(7)));
    }
}
