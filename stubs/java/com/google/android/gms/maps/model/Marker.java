/*
 * Stand-in for Play services maps (see README): the served play-services-maps draws only through
 * the Play services app, which Robolectric lacks, so its MapView never gets ready. A marker on the map, drawn as a
 * small solid view in its hue that the map places and that hears taps; its title is what
 * accessibility reads, as on the real map.
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;
import android.view.View;

public final class Marker {
    private final MarkerOptions options;
    public final View view;

    public Marker(MarkerOptions options, View view) {
        this.options = options;
        this.view = view;
        view.setContentDescription(options.title);
        setIcon(BitmapDescriptorFactory.defaultMarker());
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void setIcon(BitmapDescriptor icon) {
        view.setBackgroundColor(Color.HSVToColor(new float[]{icon.hue, 1f, 0.8f}));
    }
}
