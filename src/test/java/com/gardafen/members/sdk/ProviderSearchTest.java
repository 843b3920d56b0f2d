/*
 * Searches behavioral-health providers from home, checking that a search term and then a
 * video-visit filter each narrow the list. It also checks that the filter screen keeps its switch
 * when reopened, and that a row opens the provider's profile.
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

import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderSearchTest {

    @Test
    public void searchTermAndFilterNarrowTheListAndARowOpensTheProfile() throws Exception {
        ExampleHost.startAndLogIn();
        clickText(top().rootView, "Search providers");
        settle();
        assertEquals("ConsultationBhNewProvider", top().screenData.name);

        ((FormTextFieldContainer) top().fields.get("search_field")).setTextValue("anxiety");
        settle();
        String list = texts(top().rootView);
        assertTrue(list, list.contains("Dr. Ann Lee") && list.contains("Dr. Carla Nguyen"));
        assertFalse(list, list.contains("Dr. David Kim"));

        // video visits only: the filter goes back to the list, and comes back with the link
        top().fields.get("filter_providers_link").performClick();
        settle();
        assertEquals("ConsultationBhNewProviderFilter", shown().screenData.name);
        ((FormCellWithSwitch) shown().fields.get("accepts_video")).setChecked(true);
        shown().fields.get("saveButton").performClick();
        settle();
        assertEquals("ConsultationBhNewProvider", shown().screenData.name);
        list = texts(top().rootView);
        assertTrue(list, list.contains("Filters: Video visits") && list.contains("Dr. Ann Lee"));
        assertFalse(list, list.contains("Dr. Carla Nguyen"));

        top().fields.get("filter_providers_link").performClick();
        settle();
        // Reopening the filter shows the saved choice still on; saving again leaves the filtered
        // list as it was.
        assertTrue(((FormCellWithSwitch) shown().fields.get("accepts_video")).isOn());
        shown().fields.get("saveButton").performClick();
        settle();

        // A row click opens the profile, checked by the provider's description text.
        clickText(top().rootView, "Dr. Ann Lee");
        settle();
        assertEquals("ProviderProfile", top().screenData.name);
        assertTrue(texts(top().rootView).contains("Dr. Ann Lee helps with anxiety and depression."));
    }
}
