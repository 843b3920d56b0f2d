/*
 * Stand-in for Play services maps (see README): the served play-services-maps draws only through
 * the Play services app, which Robolectric lacks, so its MapView never gets ready. Hears that the map is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
