/*
 * Stand-in for Play services maps (see README): the served play-services-maps draws only through
 * the Play services app, which Robolectric lacks, so its MapView never gets ready. This MapView gets ready at once (on the
 * main looper, as the real one calls back) and draws its GoogleMap as a plain placeholder: a solid
 * land colour with each marker a small solid square at its place around the camera's target.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private static final int LAND = 0xFFE6EBD9;
    private static final int MARKER_DP = 14;

    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        super(context);
        setBackgroundColor(LAND);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    /** Pixels a degree spans at this zoom: the world is 256 dp wide at zoom 0. */
    double pixelsPerDegree(float zoom) {
        return 256 * Math.pow(2, zoom) * getResources().getDisplayMetrics().density / 360;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int size = Math.round(MARKER_DP * getResources().getDisplayMetrics().density);
        double scale = pixelsPerDegree(map.camera.zoom);
        for (Marker m : map.markers) {
            int x = (int) Math.round(getWidth() / 2.0 + (m.getPosition().longitude - map.camera.target.longitude) * scale);
            int y = (int) Math.round(getHeight() / 2.0 - (m.getPosition().latitude - map.camera.target.latitude) * scale);
            m.view.layout(x - size / 2, y - size, x + size / 2, y);
        }
    }
}
