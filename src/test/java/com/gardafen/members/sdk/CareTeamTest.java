/*
 * Follows the care team flow: the list opened from home, one member's profile, the message prompt
 * that leads to the message center, and removal. Prompts are read from the window's decor view,
 * since they are not inside the screen's root view. The last part leaves the list and reopens it,
 * to show that the removal was stored and not only drawn.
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CareTeamTest {

    @Test
    public void openTheTeamAProfileAndRemoveThem() throws Exception {
        ExampleHost.startAndLogIn();
        clickText(top().rootView, "See care team");
        settle();
        assertEquals("CareTeamMembers", top().screenData.name);
        // texts() gives the view tree's strings as one string, which also serves as the failure
        // message.
        String team = texts(top().rootView);
        assertTrue(team, team.contains("Dr. Maria Lopez") && team.contains("Nurse Tom Baker") && team.contains("Dr. Sara Novak"));

        clickText(top().rootView, "Nurse Tom Baker");
        settle();
        assertEquals("CareTeamProfileDetailScreen", top().screenData.name);
        String profile = texts(top().rootView);
        assertTrue(profile, profile.contains("Care coordinator") && profile.contains("Helps you plan visits and follow-ups."));
        assertFalse(profile, profile.contains("Heart Center of Illinois"));

        View window = MainActivity.mainActivity.getWindow().getDecorView();
        clickText(top().rootView, "Message");
        settle();
        assertTrue(texts(window).contains("Message Nurse Tom Baker"));
        clickText(window, "Continue");
        settle();
        assertEquals("MessageCenter", top().screenData.name);
        // the first back hides the keyboard that the message center raised
        MainActivity.mainActivity.onBackPressed();
        // The second back leaves the message center for the profile.
        MainActivity.mainActivity.onBackPressed();
        settle();
        assertEquals("CareTeamProfileDetailScreen", top().screenData.name);

        clickText(top().rootView, "Remove");
        settle();
        assertTrue(texts(window).contains("Remove Nurse Tom Baker from your care team?"));
        clickText(window, "Continue");
        settle();
        assertEquals("CareTeamMembers", top().screenData.name);
        team = texts(top().rootView);
        // Removal pops the profile, and the list is redrawn without the removed member while the
        // others stay.
        assertTrue(team, team.contains("Dr. Maria Lopez") && team.contains("Dr. Sara Novak") && !team.contains("Nurse Tom Baker"));

        // the store keeps it: the team comes back without them
        MainActivity.mainActivity.onBackPressed();
        // Going back home means the list is built again from what was stored.
        settle();
        clickText(top().rootView, "See care team");
        settle();
        team = texts(top().rootView);
        assertTrue(team, team.contains("Dr. Sara Novak") && !team.contains("Nurse Tom Baker"));
    }
}
