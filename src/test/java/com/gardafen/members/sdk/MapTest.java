/*
 * Exercises the SDK's maps in three ways. A pharmacy search by zip shows a map with one marker per
 * result, and the tapped marker's overlay picks that pharmacy back into the list. A provider's
 * address is geocoded off the main thread into one marker whose dialog opens the Maps app with a
 * geo URI. Without a maps key, a provider map must survive pause and resume. hostWithMapsKey
 * writes the key into the app's manifest metadata before anything starts, and openProviderMap
 * walks the provider search to the map.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.google.android.gms.maps.MapView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Test
    public void aMarkerPerResultAndTheTappedOneIsPicked() throws Exception {
        // The property is set before the host starts, so Robolectric's spinners change selection
        // for real during the zip search.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        hostWithMapsKey();
        AccountTest.openAccount();
        top().fields.get("pharmacies").performClick();
        settle();
        PharmacyTest.searchByZip("627");
        assertEquals("PharmacyMapScreen", shown().screenData.name);
        // the list's footer ("Show more" with it) stays hidden while the map shows
        assertFalse(texts(shown().rootView).toLowerCase().contains("show more"));

        MapView map = (MapView) shown().fields.get("pharmacyMap");
        // Two children here, one marker per result; the second one is tapped.
        assertEquals(2, map.getChildCount());
        map.getChildAt(1).performClick();
        settle();
        String overlay = texts(shown().rootView);
        // The overlay must show the tapped result's name together with its distance.
        assertTrue(overlay, overlay.contains("Lakeside Drugs") && overlay.contains("2.1 mi"));
        clickText(shown().rootView, "Select");
        settle();
        // Select closes the map and returns to the list, which must now hold the picked pharmacy.
        assertEquals("PharmacyList", shown().screenData.name);
        assertTrue(texts(top().rootView).contains("Lakeside Drugs"));
    }

    @Test
    public void aProvidersAddressIsMarkedAndOpensInMaps() throws Exception {
        hostWithMapsKey();
        ExampleHost.startAndLogIn();
        openProviderMap();

        MapView map = (MapView) top().fields.get("pharmacyMap");
        // One child is the single marker for the provider's address.
        assertEquals(1, map.getChildCount());
        // the address was looked up off the main thread
        assertFalse(HostGeocoder.lastNameLookupOnMainThread);
        map.getChildAt(0).performClick();
        settle();
        View window = MainActivity.mainActivity.getWindow().getDecorView();
        assertTrue(texts(window).contains("Go to Maps"));
        // Okay in the dialog over the window confirms leaving for Maps.
        clickText(window, "Okay");
        settle();
        Intent maps = shadowOf(MainActivity.mainActivity).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        // The geo URI holds the coordinates, then repeats them in q with the address in
        // parentheses as the label.
        assertEquals("geo:39.799,-89.6536?q=39.799,-89.6536(110 Oak Street)", maps.getData().toString());
    }

    @Test
    public void aProviderMapWithoutAMapsKeyOutlivesAPause() throws Exception {
        // No hostWithMapsKey here, so this map is built without a key.
        ActivityController<MainActivity> activity = ExampleHost.startAndLogIn();
        openProviderMap();
        // A pause and resume of the activity must leave the provider map open, not close it or
        // crash.
        activity.pause().resume();
        settle();
        assertEquals("ProviderMap", top().screenData.name);
    }

    /** Opens the map of Dr. Karen Silva's address from the provider search. */
    private static void openProviderMap() throws Exception {
        clickText(top().rootView, "Search providers");
        settle();
        ((FormTextFieldContainer) top().fields.get("search_field")).setTextValue("Karen Silva");
        // settle after the text is set lets the search results appear before one is tapped.
        settle();
        clickText(top().rootView, "Dr. Karen Silva");
        settle();
        clickText(top().rootView, "View on map");
        settle();
        assertEquals("ProviderMap", top().screenData.name);
    }

    /** The host's manifest names a maps key. */
    private static void hostWithMapsKey() {
        Application app = RuntimeEnvironment.getApplication();
        // The package info is mutated in place, so the key is in the application metadata when the
        // SDK reads it; putString assumes that metadata bundle already exists.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.google.android.geo.API_KEY", "host-maps-key");
    }
}
