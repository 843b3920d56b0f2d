package com.gardafen.members.sdk;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoder as the example host gives it (robolectric.properties names it): answers for
 * the test addresses. Robolectric's own serves only the listener forms, and its synchronous lookups
 * stall and throw.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
    /** Street and city, latitude, longitude, state. */
    static final Object[][] PLACES = {
            {"12 Main Street, Springfield", 39.8017, -89.6436, "Illinois"},
            {"800 Lake Avenue, Springfield", 39.7784, -89.6722, "Illinois"},
    };

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Object[] place : PLACES) {
            if (found.size() < maxResults && ((String) place[0]).equalsIgnoreCase(name.trim())) found.add(address(place));
        }
        return found;
    }

    /** The known place nearest the point, within 50 km. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        float nearest = 50_000f;
        float[] meters = new float[1];
        for (Object[] place : PLACES) {
            Location.distanceBetween(latitude, longitude, (double) place[1], (double) place[2], meters);
            if (meters[0] < nearest) {
                nearest = meters[0];
                found.clear();
                found.add(address(place));
            }
        }
        return found;
    }

    private static Address address(Object[] place) {
        Address a = new Address(Locale.US);
        String[] streetAndCity = ((String) place[0]).split(", ");
        a.setFeatureName(streetAndCity[0]);
        a.setAddressLine(0, (String) place[0]);
        a.setLocality(streetAndCity[1]);
        a.setLatitude((double) place[1]);
        a.setLongitude((double) place[2]);
        a.setAdminArea((String) place[3]);
        a.setCountryCode("US");
        a.setCountryName("United States");
        return a;
    }
}
