package com.gardafen.members.sdk;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoder as the example host gives it (robolectric.properties names it): answers for
 * every address that the served data holds (stubs/server/data: the providers' and the pharmacies'),
 * from the coordinates kept with it. Robolectric's own serves only the listener forms, and its
 * synchronous lookups stall and throw.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
    /** Street and city, latitude, longitude, state. */
    static final List<Object[]> PLACES = new ArrayList<>();

    static {
        try {
            Path data = Path.of(System.getProperty("backend.data", "stubs/server/data"));
            // the state names, as the visit's state list gives them
            Map<String, String> states = new HashMap<>();
            for (JsonElement s : read(data.resolve("screens/ConsultSearch.json")).getAsJsonArray("fields").get(0)
                    .getAsJsonObject().getAsJsonObject("data").getAsJsonArray("search_data")) {
                states.put(s.getAsJsonObject().get("value").getAsString(), s.getAsJsonObject().get("text").getAsString());
            }
            // a provider's address reads "street, city, state (name)"
            for (JsonElement e : read(data.resolve("care.json")).getAsJsonArray("providers")) {
                JsonObject d = e.getAsJsonObject().getAsJsonObject("detail_data");
                String address = d.get("address").getAsString().split(" \\(")[0];
                PLACES.add(new Object[]{address, d.get("latitude").getAsDouble(), d.get("longitude").getAsDouble(),
                        states.get(address.substring(address.lastIndexOf(", ") + 2))});
            }
            for (JsonElement e : read(data.resolve("searches.json")).getAsJsonObject("erx/pharmacy/search").getAsJsonArray("Pharmacies")) {
                JsonObject p = e.getAsJsonObject();
                PLACES.add(new Object[]{p.get("Address|AddressLine1").getAsString() + ", " + p.get("Address|City").getAsString(),
                        p.get("Address|Latitude").getAsDouble(), p.get("Address|Longitude").getAsDouble(), states.get(p.get("Address|State").getAsString())});
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /** Whether the last name lookup ran on the main thread, where a device's network lookup freezes the screen. */
    static volatile boolean lastNameLookupOnMainThread;

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        lastNameLookupOnMainThread = Looper.myLooper() == Looper.getMainLooper();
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
