/*
 * Turns a PIN on from settings, then checks that both a fresh start and a return from the
 * background ask for it, that a wrong PIN is counted and that the right one clears the count.
 * enterPin presses numpad buttons by id in the activity window. openPinSettings goes from home
 * through Account to the PIN screen.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PinTest {
    /**
     * Indexed by digit value, so DIGITS[7] is the 7 key.
     */
    private static final int[] DIGITS = {R.id.pin_numpad_0, R.id.pin_numpad_1, R.id.pin_numpad_2, R.id.pin_numpad_3,
            R.id.pin_numpad_4, R.id.pin_numpad_5, R.id.pin_numpad_6, R.id.pin_numpad_7, R.id.pin_numpad_8, R.id.pin_numpad_9};

    /** Presses the digits on the one PIN pad that the activity shows. */
    static void enterPin(String pin) throws Exception {
        View window = MainActivity.mainActivity.getWindow().getDecorView();
        // c - '0' turns '7' into 7; any character other than a digit gives an index outside 0..9
        // and throws.
        for (char c : pin.toCharArray()) window.findViewById(DIGITS[c - '0']).performClick();
        ExampleHost.settle();
    }

    /** Home -> Account -> PIN settings. */
    static void openPinSettings() throws Exception {
        ConsultTest.homeButton("HomeCardAccountButton").performClick();
        ExampleHost.settle();
        ExampleHost.top().fields.get("pinSettings").performClick();
        ExampleHost.settle();
    }

    @Test
    public void pinSetInSettingsLocksTheNextStartUntilTheRightPinIsEntered() throws Exception {
        ActivityController<MainActivity> first = ExampleHost.startAndLogIn();

        // Home -> Account -> PIN; switching the PIN on asks for a new PIN twice
        openPinSettings();
        assertEquals("PinSettings", ExampleHost.top().screenData.name);
        ExampleHost.top().fields.get("pinSwitch").performClick();
        ExampleHost.settle();
        // The new PIN is entered twice; the second entry confirms it, after which it is stored on
        // the current user.
        enterPin("1357");
        enterPin("1357");
        assertEquals("1357", ApiInstance.data.currentUser().pin);
        assertEquals("PinSettings", ExampleHost.top().screenData.name);
        assertTrue(((FormCellWithSwitch) ExampleHost.top().fields.get("pinSwitch")).isChecked());

        // The first activity is destroyed and a second built, which acts as a cold start; the
        // logged-in user in ApiInstance carries over.
        first.pause().stop().destroy();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        ExampleHost.settle();
        MainActivity main = MainActivity.mainActivity;
        assertEquals("MyGardafen", ExampleHost.top().screenData.name);
        assertTrue(main.pinPromptShowing);

        enterPin("2468");
        assertTrue(main.pinPromptShowing);
        assertEquals(View.VISIBLE, main.pinScreenPlaceholder.getVisibility());
        // A wrong PIN keeps the prompt and placeholder up and adds one to wrongPinAttempts.
        assertEquals(1, ApiInstance.data.currentUser().wrongPinAttempts);

        enterPin("1357");
        assertFalse(main.pinPromptShowing);
        assertEquals(View.GONE, main.pinScreenPlaceholder.getVisibility());
        // The right PIN hides the prompt and resets the wrong-attempt count to 0.
        assertEquals(0, ApiInstance.data.currentUser().wrongPinAttempts);

        // leaving the app and coming back asks for the PIN again
        second.pause().stop().restart().resume();
        ExampleHost.settle();
        assertTrue(main.pinPromptShowing);
    }
}
