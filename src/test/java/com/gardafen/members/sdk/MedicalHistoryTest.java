/*
 * Covers medical history. From home, the add-allergy dialog's Drug choice opens the allergy
 * search, and typing returns two matches, of which Penicillin is picked. The add screen takes a
 * reaction and a status answer, and the allergy then shows on the history in capitals above its
 * reaction. Saving closes the screen; reopening it loads from the server, so the stored allergy
 * must appear there. A second test builds a check cell from a hand-made field with two options and
 * checks that the value given to setFieldValue is the value getFieldValue reports back.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RadioGroup;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.SearchViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.views.FormCellWithCheck;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MedicalHistoryTest {

    @Test
    public void searchedAllergyIsAddedSavedAndListed() throws Exception {
        ExampleHost.startAndLogIn();

        ConsultTest.homeButton("HomeCardMedicalButton").performClick();
        ExampleHost.settle();
        assertEquals("MyMedicalHistory", ExampleHost.top().screenData.name);
        assertTrue(ExampleHost.describe().contains("NO ALLERGIES"));

        // Add allergy, then Drug: the allergy search
        ExampleHost.top().fields.get("addAllergyLink").performClick();
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_radio_group)).getChildAt(0).performClick();
        ExampleHost.settle();
        assertEquals("SearchAllergyModal", ExampleHost.top().screenData.name);

        // The top screen is cast to SearchViewController to reach its results adapter.
        SearchViewController search = (SearchViewController) ExampleHost.top();
        ((FormTextFieldContainer) search.fields.get("search")).editTextView.setText("pe");
        ExampleHost.settle();
        assertEquals(2, search.searchResultsAdapter.getCount());
        // getView with no convertView or parent builds a new row each call, so each row's text is
        // read on its own.
        assertEquals("  Penicillin\n", ExampleHost.texts(search.searchResultsAdapter.getView(0, null, null)));
        assertEquals("  Peanuts\n", ExampleHost.texts(search.searchResultsAdapter.getView(1, null, null)));
        // The click goes to a freshly built row 0, whose listener picks Penicillin.
        search.searchResultsAdapter.getView(0, null, null).performClick();
        ExampleHost.settle();

        assertEquals("AddAllergy", ExampleHost.top().screenData.name);
        assertTrue(ExampleHost.describe().contains("Penicillin"));
        ((FormTextFieldContainer) ExampleHost.top().fields.get("allergy_reaction")).setTextValue("Hives");
        // statusQuestion is clicked once to answer it before addButton.
        ExampleHost.top().fields.get("statusQuestion").performClick();
        ExampleHost.top().fields.get("addButton").performClick();
        ExampleHost.settle();

        BaseViewController edited = ExampleHost.top();
        assertEquals("MyMedicalHistory", edited.screenData.name);
        // The history lists the allergy name in capitals with the reaction on the next line.
        assertTrue(ExampleHost.describe().contains("PENICILLIN\nHives"));
        assertFalse(ExampleHost.describe().contains("NO ALLERGIES"));

        // saved: the screen closes, and the server's medical history lists the stored allergy
        edited.fields.get("save").performClick();
        // Saving pops back to home.
        ExampleHost.settle();
        assertEquals("MyGardafen", ExampleHost.top().screenData.name);
        ConsultTest.homeButton("HomeCardMedicalButton").performClick();
        ExampleHost.settle();
        assertEquals("MyMedicalHistory", ExampleHost.top().screenData.name);
        // The exact run checks the Allergies section holds only the stored allergy before its add
        // link.
        assertTrue(ExampleHost.describe().contains("Allergies\n  PENICILLIN\nHives\n  Add allergy"));
        assertTrue(ExampleHost.describe().contains("NO MEDICATIONS"));
    }

    @Test
    public void checkCellTakesBackTheAnswerItWasLeftWith() throws Exception {
        // start without login only brings up the activity used as context for the cell.
        ExampleHost.start();
        Field field = new Field();
        field.name = "smoker_ids";
        field.title = "Smoker";
        // Each row is name, value, text: N maps to value 0 shown as No, and Y to value 1 shown as
        // Yes.
        for (String[] o : new String[][] {{"N", "0", "No"}, {"Y", "1", "Yes"}}) {
            FieldOption option = new FieldOption();
            option.name = o[0];
            option.value = o[1];
            option.text = o[2];
            field.options.add(option);
        }
        FormCellWithCheck cell = new FormCellWithCheck(MainActivity.mainActivity, field);
        HashMap<String, Object> saved = new HashMap<>();
        saved.put("smoker_ids", "1");
        // The saved map is keyed by the field's name, and the value is the option value 1, not its
        // name Y.
        cell.setFieldValue(saved);
        assertEquals("1", cell.getFieldValue().get("smoker_ids"));
    }
}
