/*
 * Stand-in for Play services maps (see README): the served play-services-maps draws only through
 * the Play services app, which Robolectric lacks, so its MapView never gets ready. A camera move: to a point at a zoom,
 * or to fit a box inside the map with padding.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after the move on a map of this size in pixels, with pixelsPerDegree at zoom 0. */
    CameraPosition apply(CameraPosition current, int width, int height, double pixelsPerDegree) {
        if (position != null) return position;
        double spanLng = bounds.northeast.longitude - bounds.southwest.longitude;
        double spanLat = bounds.northeast.latitude - bounds.southwest.latitude;
        float zoom = current.zoom;
        if (width > 2 * padding && height > 2 * padding && (spanLng > 0 || spanLat > 0)) {
            double fit = Math.min((width - 2 * padding) / Math.max(spanLng, 1e-9), (height - 2 * padding) / Math.max(spanLat, 1e-9));
            zoom = (float) (Math.log(fit / pixelsPerDegree) / Math.log(2));
        }
        return new CameraPosition(bounds.getCenter(), zoom);
    }
}
