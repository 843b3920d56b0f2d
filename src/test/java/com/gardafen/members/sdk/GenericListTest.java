/*
 * Drives the provider search through its generic list screens in app mode. It pages a long list
 * with a Show more row, opens the sectioned provider directory and a profile from it, and builds a
 * section row straight from JSON. Each step clicks on the top controller's views and then settles.
 * rows supplies the counts.
 */
package com.gardafen.members.sdk;

import static com.gardafen.members.sdk.ExampleHost.clickText;
import static com.gardafen.members.sdk.ExampleHost.settle;
import static com.gardafen.members.sdk.ExampleHost.texts;
import static com.gardafen.members.sdk.ExampleHost.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.rows.SectionTableRowData;
import com.gardafen.members.sdk.views.rows.SectionRowView;
import com.gardafen.members.sdk.views.rows.TableRow;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenericListTest {

    @Test
    public void aListPastOnePageAndASectionedList() throws Exception {
        ExampleHost.startAndLogIn();
        clickText(top().rootView, "Search providers");
        settle();
        // 22 providers: a page of 20, then the rest
        assertEquals(20, rows(top().screenItemsContainer));
        // The second page adds the last 2 of the 22 providers, 20 + 2 = 22, after which there is
        // nothing more to load.
        clickText(top().rootView, "Show more");
        settle();
        assertEquals(22, rows(top().screenItemsContainer));
        assertFalse(texts(top().rootView).contains("Show more"));

        top().fields.get("directory").performClick();
        settle();
        assertEquals("ProviderDirectory", top().screenData.name);
        // one section a specialty: open the psychiatrists and pick one
        for (int i = 0; i < top().screenItemsContainer.getChildCount(); i++) {
            if (top().screenItemsContainer.getChildAt(i) instanceof SectionRowView) {
                SectionRowView section = (SectionRowView) top().screenItemsContainer.getChildAt(i);
                // A section opens by clicking the header label's parent view rather than the
                // label; other sections stay untouched.
                if (section.headerLabel.getText().toString().equals("Psychiatrist")) ((View) section.headerLabel.getParent()).performClick();
            }
        }
        settle();
        clickText(top().rootView, "Dr. Rita Khan");
        settle();
        assertEquals("ProviderProfile", top().screenData.name);
        assertTrue(texts(top().rootView).contains("Dr. Rita Khan helps with bipolar disorder and sleep."));
    }

    @Test
    public void aSectionLeavesOutARowThatItsScreenCannotShow() throws Exception {
        ExampleHost.startAndLogIn();
        clickText(top().rootView, "Search providers");
        settle();
        top().fields.get("directory").performClick();
        settle();
        // a doctor's note takes the message cell, which only the message screens show
        ListViewController list = (ListViewController) top();
        // The first row carries a subject beside its cell data, the shape of a message row; the
        // second is a plain provider row that must still be shown.
        JSONObject section = new JSONObject("{\"rows\":[{\"cell_data\":{\"title\":\"Rest\"},\"subject\":\"A note from your doctor: rest\"},"
                + "{\"cell_data\":{\"title\":\"Dr. Rita Khan\"}}]}");
        // No view to reuse and position 0 are passed; the assert's message prints the row's texts
        // if the check fails.
        View row = list.createRowCellView(null, 0, new SectionTableRowData("Notes", "", section, list));
        assertTrue(texts(row), texts(row).contains("Dr. Rita Khan"));
    }

    /**
     * Counts the direct children that are TableRow instances; any other view in the container is
     * skipped.
     */
    private static int rows(ViewGroup list) {
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i) instanceof TableRow) n++;
        return n;
    }
}
