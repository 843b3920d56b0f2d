/*
 * Stand-in for Play services maps (see README): the served play-services-maps draws only through
 * the Play services app, which Robolectric lacks, so its MapView never gets ready. This map keeps its markers, camera
 * and marker listener; MapView draws it as a plain placeholder. A tap on a marker goes to the
 * listener, and when that leaves it unhandled the camera centres on the marker, as on the real map.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private OnMarkerClickListener markerClickListener;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setMapType(int type) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, mapView.getWidth(), mapView.getHeight(), mapView.pixelsPerDegree(0));
        mapView.requestLayout();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        View view = new View(mapView.getContext());
        Marker marker = new Marker(options, view);
        view.setOnClickListener(v -> {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
            }
        });
        markers.add(marker);
        mapView.addView(view);
        return marker;
    }

    public void clear() {
        for (Marker m : markers) mapView.removeView(m.view);
        markers.clear();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
