/*
 * Shows a list of pharmacies either as markers on a Google Map or, when the map field, map
 * services or a geo API key are missing, as the table inherited from PharmacySearchViewController.
 * setupScreenWithData reads the pharmacy list from the screen data and builds the map
 * asynchronously. It also wires a List/Map segmented control to showMap and hideMap, which slide
 * the map and the rows below it sideways while mapIsOnScreen and mapIsAnimating keep transitions
 * from overlapping. Tapping a marker loads a PharmacyMapDetailViewController into a bottom overlay
 * whose select button fills the selection and requests the screen action. mapSelectButton carries
 * the spinner state from validation to the action callbacks, and lifecycle callbacks are forwarded
 * to the MapView and the overlay.
 */
package com.gardafen.members.sdk.controllers;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewGroupKt;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.MapViewField;
import com.gardafen.members.sdk.views.SegmentedControlField;
import com.gardafen.members.sdk.views.TableRowSeparator;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.SequencesKt;

import org.json.JSONObject;

/**
 * Map form of the pharmacy search screen; table building, selection state and action plumbing come
 * from PharmacySearchViewController.
 */
public final class PharmacyMapViewController extends PharmacySearchViewController {
    public static final String NAME = "PharmacyMapViewController";
    /**
     * Durations in milliseconds: one for the detail overlay sliding in and out, one for the
     * map/list slide below.
     */
    private static final long CURRENT_OVERLAY_ANIM_DURATION = 250L;
    private static final long MAP_ANIM_DURATION = 250L;
    /**
     * Key in Screen.data holding the ArrayList of Pharmacy this screen shows.
     */
    public static final String PHARMACIES_DATA_KEY = "pharmacies_list_data";
    /**
     * Key used to pass the tapped Pharmacy into the PharmacyMapDetail screen's data.
     */
    public static final String PHARMACY_DATA_KEY = "pharmacy_data";

    /**
     * Starts empty, so the size checks in hasMoreResults, setMapToArea and the marker loop work
     * when the screen data has no list.
     */
    private ArrayList<Pharmacy> pharmacies = new ArrayList<>();
    /**
     * Set only when rootView is a FrameLayout; while it is null a marker tap recolours and centres
     * but opens no overlay.
     */
    private FrameLayout rootLayout;
    private PharmacyMapDetailViewController pharmacyDetailVC;
    /**
     * At most one detail panel exists at a time; each marker tap removes the previous one before
     * creating a new one.
     */
    private DrawableLinearLayout currentOverlay;
    /**
     * Kept as a field because the open animation rewrites its height on every frame.
     */
    private FrameLayout.LayoutParams currentOverlayLP;

    /**
     * True from the start of a showMap/hideMap slide until its end callback; both methods return
     * early while it is set.
     */
    private boolean mapIsAnimating;
    /**
     * Whether the map, rather than the table, is the visible mode; it drives the footer visibility
     * and the my-location layer.
     */
    private boolean mapIsOnScreen;
    private MapViewField mapView;

    private GoogleMap googleMap;
    private int MAP_DEFAULT_ZOOM_LEVEL = 15;

    private CallToActionButton mapSelectButton;

    /**
     * Fills the inherited table state first, then chooses between the map path and the plain list
     * path, and finally wires the view selector, the overlay root and the accessibility mode.
     */
    @Override
    public void setupScreenWithData(Screen screen) {
        // The stored value must be an ArrayList; any other type fails the cast on the next lines,
        // and a missing key keeps the empty default.
        Object pharmacyList = screen.data.get(PHARMACIES_DATA_KEY);
        if (pharmacyList != null) {
            this.pharmacies = (ArrayList<Pharmacy>) pharmacyList;
        }
        super.setupScreenWithData(screen);

        // View selector (List | Map)
        View viewSelector = fields.get("viewSelector");

        View pharmacyMapView = fields.get("pharmacyMap");
        // All three checks must pass for the map path; if any fails, the else branch shows the
        // plain list instead.
        if (pharmacyMapView instanceof MapViewField && Misc.doesHaveGoogleMaps() && Misc.doesHaveGeoApiKey(activity)) {
            // Google Map
            mapIsOnScreen = true;
            // the table super made shows its footer; the map hides it
            updateTableFooter();

            mapView = (MapViewField) pharmacyMapView;
            // A MapView needs its lifecycle forwarded before it draws; null means there is no
            // saved state to restore.
            mapView.onCreate(null);
            mapView.onResume();
            // Captured so the nested anonymous listeners can pass the controller itself to
            // TableRowData, since this inside them is the listener.
            PharmacyMapViewController controller = this;
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap gMap) {
                    // googleMap stays null until this callback runs, which is why setMapToArea,
                    // hideMap, showMap and the lifecycle methods check it.
                    googleMap = gMap;
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                    // The my-location layer is turned on only with location permission;
                    // setMyLocationEnabled throws a SecurityException without it.
                    if (LocationHandler.locationPermissionGranted(mainAct)) {
                        googleMap.setMyLocationEnabled(true);
                        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    }
                    googleMap.setBuildingsEnabled(true);
                    googleMap.getUiSettings().setCompassEnabled(true);

                    // Fixed starting camera; it stays in place only when no pharmacy has
                    // coordinates, because setMapToArea then cannot build bounds.
                    googleMap.moveCamera((CameraUpdateFactory.newLatLngZoom(new LatLng(40.748368, -73.985809), MAP_DEFAULT_ZOOM_LEVEL)));

                    // Removes any markers already on the map, so each pharmacy gets only the
                    // marker added below.
                    googleMap.clear();

                    for (int i = 0; i < pharmacies.size(); i++) {
                        final Pharmacy pharmacy = pharmacies.get(i);
                        // A value of -1 in either coordinate marks a pharmacy without a position;
                        // it gets no marker and is also skipped by setMapToArea.
                        if (pharmacy.lat != -1 && pharmacy.lng != -1) {
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(new LatLng(pharmacy.lat, pharmacy.lng));
                            // The title carries pharmacy_id so the click handler can still match a
                            // pharmacy whose marker field is null.
                            markerOptions.title(pharmacy.pharmacy_id);
                            pharmacy.marker = googleMap.addMarker(markerOptions);
                        }
                    }

                    setMapToArea();

                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(final Marker marker) {
                            // Any visible error is cleared first, so a tap always starts from a
                            // clean state.
                            mainAct.hideError();
                            Pharmacy clickedPharmacy = null;
                            // Resets every known marker to the default icon and finds the tapped
                            // pharmacy, by marker equality or, for pharmacies without a stored
                            // marker, by comparing pharmacy_id with the marker title.
                            for (Pharmacy pharm : pharmacies) {
                                if (pharm.marker != null) {
                                    pharm.marker.setIcon(BitmapDescriptorFactory.defaultMarker());

                                    if (pharm.marker.equals(marker)) {
                                        clickedPharmacy = pharm;
                                    }
                                }
                                else if (pharm.pharmacy_id.equals(marker.getTitle())) {
                                    marker.setIcon(BitmapDescriptorFactory.defaultMarker());
                                    clickedPharmacy = pharm;
                                }
                            }

                            // Centres the map before tinting, so only the tapped marker ends up
                            // coloured after the reset above.
                            centerMapToMarker(marker);
                            // Tint follows the screen bar colour: green hue, a hue of 260 for
                            // purple, otherwise cyan. barColor must be non-null here because
                            // equals is called on it.
                            if (screenData.barColor.equals("green")) {
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                            }
                            else if (screenData.barColor.equals("purple")) {
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(260.0f));
                            }
                            else {
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN));


                            }
                            // Without a matched pharmacy or a FrameLayout root, the tap only
                            // recolours and centres the marker.
                            if (clickedPharmacy != null && rootLayout != null) {
                                // Detaches the previous overlay so repeated taps never stack
                                // panels in rootLayout.
                                removeContentOverlay();
                                currentOverlay = new DrawableLinearLayout(activity);
                                currentOverlay.setOrientation(LinearLayout.VERTICAL);
                                currentOverlay.setBackgroundColor(Color.WHITE);
                                setContentOverlayLayoutParams();
                                // Touches on the panel go to overlayGestureDetector, so a downward
                                // fling dismisses it.
                                currentOverlay.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        return overlayGestureDetector.onTouchEvent(event);
                                    }
                                });
                                // The screen is looked up by name and must exist; the tapped
                                // pharmacy is put into its data before the detail controller reads
                                // it.
                                Screen mapDetailScreen = ApiInstance.data.getScreenByName("PharmacyMapDetail");
                                mapDetailScreen.data.put(PHARMACY_DATA_KEY, clickedPharmacy);
                                // The detail controller draws into currentOverlay instead of a
                                // container of its own; mainAct, the activity and the container
                                // are set before setupScreenWithData, which uses them.
                                pharmacyDetailVC = new PharmacyMapDetailViewController();
                                ((BaseViewController) pharmacyDetailVC).mainAct = mainAct;
                                pharmacyDetailVC.setActivity(mainAct);
                                ((BaseViewController) pharmacyDetailVC).screenItemsContainer = currentOverlay;
                                pharmacyDetailVC.setupScreenWithData(mapDetailScreen);
                                // Measured before it is added so getMeasuredHeight gives the
                                // animation its target height.
                                measureContentOverlay();
                                rootLayout.addView(currentOverlay);
                                // Grows the panel height from 0 to its full measured height with a
                                // slight overshoot; each frame writes the value into
                                // currentOverlayLP and reapplies it.
                                ValueAnimator anim = ValueAnimator.ofFloat(0, currentOverlay.getMeasuredHeight());
                                anim.setDuration(CURRENT_OVERLAY_ANIM_DURATION);
                                anim.setInterpolator(new OvershootInterpolator(0.75f));
                                anim.start();
                                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        currentOverlayLP.height = Math.round((float) animation.getAnimatedValue());
                                        currentOverlay.setLayoutParams(currentOverlayLP);
                                    }
                                });

                                // Kept as a final local so the select-button listener can read the
                                // tapped pharmacy's JSON later.
                                final JSONObject pharmacyData = clickedPharmacy.rawData;
                                // Only when the detail screen made a select button does it become
                                // mapSelectButton and get this click handler.
                                if (pharmacyDetailVC.selectButton != null) {
                                    mapSelectButton = pharmacyDetailVC.selectButton;
                                    pharmacyDetailVC.selectButton.getField().clickActionListener = new ClickActionListener() {
                                        @Override
                                        public void onFieldClicked(Field field) {
                                            // Builds a row data object and a detached TableRow
                                            // tagged with it, so selectedRow, selectedData and the
                                            // action payload all describe the tapped pharmacy
                                            // before screenActionRequested runs.
                                            final TableRowData rowData = new TableRowData(pharmacyData, controller);
                                            selectedRow = new TableRow(activity);
                                            selectedRow.setTag(R.id.table_row_key, rowData);

                                            try {
                                                // If JSON.toMap throws, selectedData stays as the
                                                // map just cleared rather than keeping the old
                                                // selection.
                                                selectedData.clear();
                                                selectedData = JSON.toMap(rowData.rawData);
                                            }
                                            catch (Exception e) {
                                                // do nothing
                                            }
                                            try {
                                                // The action data is replaced by a new object
                                                // holding only selectedData; if the put fails, the
                                                // action gets that empty object.
                                                screenData.action.data = new JSONObject();
                                                screenData.action.data.put("selectedData", rowData.rawData);
                                            }
                                            catch (Exception e) {
                                                // do nothing
                                            }
                                            screenActionRequested();
                                        }
                                    };
                                }
                            }

                            // Returning true consumes the tap, so the map's default marker
                            // behaviour (info window and camera move) does not run.
                            return true;
                        }
                    });
                }
            });
        }
        else {
            // No Google Map service - do pharmacy list
            recentPharmacies = pharmacies;
            preparePharmaciesList();
            reloadTable();

            if (viewSelector != null) {
                viewSelector.setVisibility(View.GONE);
            }
        }

        // Set up view selector action
        if (viewSelector != null && viewSelector instanceof SegmentedControlField) {
            final SegmentedControlField scf = (SegmentedControlField) viewSelector;
            scf.setOnSelectionChangeListener(new SegmentedControlField.SelectionChangeListener() {
                @Override
                public void onSelected() {
                    if (scf.getFieldValue() == null) { return; }
                    if (scf.getFieldValue().equals("MAP")) {
                        showMap();
                    }
                    else {
                        hideMap();
                    }
                }
            });
        }

        // The assignment comes after the map setup, but it is in place before any marker tap
        // because taps arrive only after this method returns.
        if (rootView != null && rootView instanceof FrameLayout) {
            rootLayout = (FrameLayout) rootView;
        }

        // Handle Talkback
        if (ApiInstance.isTalkbackEnabled() || ApiInstance.isAutomatedTesting) {
            if (viewSelector != null) {
                viewSelector.setVisibility(View.GONE);
            }
            hideMap();

            if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
                // Finds the first TableRow child and, after a 600 ms delay, sends it a focus event
                // so Talkback starts reading at the list.
                final View firstRow = SequencesKt.firstOrNull(
                        ViewGroupKt.getChildren(screenItemsContainer),
                        new Function1<View, Boolean>() {
                            @NonNull
                            @Override
                            public Boolean invoke(View view) {
                                return view instanceof TableRow;
                            }
                        }
                );

                if (firstRow != null) {
                    firstRow.postDelayed(
                            () -> firstRow.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED),
                            600
                    );
                }
            }
        }
    }

    /**
     * Width is fixed to the root width and height is unbounded, so getMeasuredHeight becomes the
     * panel's full content height.
     */
    private void measureContentOverlay() {
        if (currentOverlay != null && rootLayout != null) {
            currentOverlay.measure(View.MeasureSpec.makeMeasureSpec(rootLayout.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
    }

    /**
     * onDown returns true so the detector keeps the gesture and can report a fling. Velocity is
     * divided by density to get dp per second: at density 3, a downward 1800 px/s fling is 600 and
     * dismisses the panel, while 1200 px/s is 400 and does not. Upward flings are negative and
     * never dismiss.
     */
    private GestureDetector overlayGestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float vY = velocityY / ApiInstance.density;
            if (vY > 500) {
                hideCurrentOverlay(true);
                return true;
            }

            return false;
        }
    });

    /**
     * Full width, content height and bottom gravity keep the panel pinned to the bottom edge of
     * rootLayout.
     */
    private void setContentOverlayLayoutParams() {
        if (currentOverlay == null) { return; }

        currentOverlayLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentOverlayLP.gravity = Gravity.BOTTOM;
        currentOverlay.setLayoutParams(currentOverlayLP);
    }

    /**
     * indexOfChild returns -1 when the overlay is already detached, so calling this twice is
     * harmless.
     */
    private void removeContentOverlay() {
        if (currentOverlay != null) {
            int rootIndex = rootLayout.indexOfChild(currentOverlay);

            if (rootIndex != -1) {
                rootLayout.removeViewAt(rootIndex);
            }
        }
    }

    /**
     * Keeps the current zoom unless it is 14 or less, in which case it uses 14: zoom 12 animates
     * to 14, zoom 16 stays 16.
     */
    private void centerMapToMarker(Marker marker) {
        float initialZoom = googleMap.getCameraPosition().zoom;

        if (initialZoom <= 14) {
            // Zoom in to at least level 14
            initialZoom = 14;
        }

        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), initialZoom));
    }

    /**
     * Fits the camera around every pharmacy with coordinates, padded around their midpoint.
     */
    private void setMapToArea() {
        if (googleMap == null) {
            return;
        }
        // Start values lie outside the valid range, so the first real point replaces every
        // extreme.
        double lowestLat = 90, highestLat = -90, lowestLng = 180, highestLng = -180, midLat, midLng;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (int i = 0; i < pharmacies.size(); i++) {
            final Pharmacy pharmacy = pharmacies.get(i);
            if (pharmacy.lat != -1 && pharmacy.lng != -1) {
                builder.include(new LatLng(pharmacy.lat, pharmacy.lng));

                if (pharmacy.lat < lowestLat) {
                    lowestLat = pharmacy.lat;
                }
                if (pharmacy.lng < lowestLng) {
                    lowestLng = pharmacy.lng;
                }
                if (pharmacy.lat > highestLat) {
                    highestLat = pharmacy.lat;
                }
                if (pharmacy.lng > highestLng) {
                    highestLng = pharmacy.lng;
                }
            }
        }

        // Pad the bounds around the center of the pharmacies
        if (highestLat >= lowestLat) {
            midLat = (highestLat + lowestLat) / 2.0;
            midLng = (highestLng + lowestLng) / 2.0;

            builder.include(new LatLng(midLat - .00625, midLng - .00625));
            builder.include(new LatLng(midLat + .00625, midLng + .00625));
        }

        try {
            // Padding is 42.5 dp converted to pixels with the screen density.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), Math.round(ApiInstance.density * 42.5f)));
        }
        catch (IllegalStateException e) {
            // does nothing - no bounds to show or map not laid out yet
        }
    }

    /**
     * On success the select spinner is stopped and released, the modal is closed outside SDK mode,
     * and the my-location layer is turned off before the base handling runs.
     */
    @Override
    public void actionSuccessCompletion(URLResponse response) {
        if (mapSelectButton != null) {
            mapSelectButton.stopActivityIndicatorView();
            mapSelectButton = null;
        }

        if (!Misc.isSdk()) {
            mainAct.navigationController.hideModalScreen(true);
        }

        if (LocationHandler.locationPermissionGranted(mainAct) && googleMap != null) {
            googleMap.setMyLocationEnabled(false);
        }
        super.actionSuccessCompletion(response);
    }

    @Override
    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error) {
        if (mapSelectButton != null) {
            mapSelectButton.stopActivityIndicatorView();
            mapSelectButton = null;
        }
        super.actionFailureCompletion(error);
    }

    @Override
    public String validateFieldCompletion(Field field) {
        if (mapSelectButton != null) {
            mapSelectButton.startActivityIndicatorView();

            String error = super.validateFieldCompletion(field);
            if (error != null) {
                mapSelectButton.stopActivityIndicatorView();
                mapSelectButton = null;
                return error;
            }
        }

        return super.validateFieldCompletion(field);
    }


    // Util

    @Override
    public String footerAddText() {
        return ApiInstance.activityHelper.getLocalizedString("Add a pharmacy manually");
    }

    @Override
    public String footerHeaderText() {
        return ApiInstance.activityHelper.getLocalizedString("Don't see the one you want?");
    }

    @Override
    public boolean hasMoreResults() {
        // More results exist when the list holds more pharmacies than the table currently shows.
        return pharmacies.size() > numberOfRows;
    }

    @Override
    public void updateTableFooter() {
        if (mapIsOnScreen) {
            tableFooterView.setVisibility(View.GONE);
        } else {
            tableFooterView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Slides the map out to the left while the rows below it slide in from the right; it does
     * nothing while animating, when the list already shows, or without a map.
     */
    private void hideMap() {
        if (mapIsAnimating || !mapIsOnScreen || mapView == null) { return; }

        if (LocationHandler.locationPermissionGranted(mainAct) && googleMap != null) {
            googleMap.setMyLocationEnabled(false);
        }

        // The overlay is hidden, not removed, so showMap can bring it back as it was.
        if (currentOverlay != null) {
            currentOverlay.setVisibility(View.GONE);
        }

        // Freezes the map's layout height at its current pixel size while the rows below it are
        // rebuilt or shown.
        mapView.getLayoutParams().height = mapView.getHeight();

        // Transition this to a table

        if (recentPharmacies.size() == 0) {
            recentPharmacies = pharmacies;
            preparePharmaciesList();
            reloadTable();
        }
        else {
            for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
                final View rowView = screenItemsContainer.getChildAt(i);
                if (rowView instanceof TableRow || rowView instanceof TableRowSeparator) {
                    rowView.setVisibility(View.VISIBLE);
                }
            }
        }

        // Rows start shifted up by the map's height and one container width to the right, so the
        // animation slides them in over the map's slot.
        prepareRowsForTransition();

        // Runs from 0 to minus the container width; mapAnimationListener moves the map by that
        // value and the rows to the width plus that value.
        float dX = -screenItemsContainer.getWidth();
        ValueAnimator anim = ValueAnimator.ofFloat(0, dX);
        anim.setDuration(MAP_ANIM_DURATION);
        anim.addUpdateListener(mapAnimationListener);
        anim.start();

        mapIsAnimating = true;
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // At the end the row offsets are cleared, the map is removed from layout and the
                // table footer is shown.
                mapIsOnScreen = false;
                mapIsAnimating = false;

                // Reset view positions
                for (int i = screenItemsContainer.indexOfChild(mapView) + 1; i <= screenItemsContainer.getChildCount(); i++) {
                    if (i >= screenItemsContainer.getChildCount()) {
                        continue;
                    }
                    View rowView = screenItemsContainer.getChildAt(i);
                    rowView.setTranslationY(0);
                    rowView.setTranslationX(0);
                }
                mapView.setVisibility(View.GONE);
                tableFooterView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Offsets every child after the map; the map height includes its vertical margins so the rows
     * land exactly where the map starts.
     */
    private void prepareRowsForTransition() {
        LinearLayout.LayoutParams mapLP = (LinearLayout.LayoutParams) mapView.getLayoutParams();
        int mapHeight = mapView.getHeight() + mapLP.topMargin + mapLP.bottomMargin;

        // Prepare other views for transformation
        for (int i = screenItemsContainer.indexOfChild(mapView) + 1; i <= screenItemsContainer.getChildCount(); i++) {
            if (i >= screenItemsContainer.getChildCount()) {
                continue;
            }
            View rowView = screenItemsContainer.getChildAt(i);
            rowView.setTranslationY(-mapHeight);
            rowView.setTranslationX(screenItemsContainer.getWidth());
        }
    }

    /**
     * Reverse of hideMap: the map slides in from the left and the rows slide out to the right, and
     * once it ends the rows and footer are hidden and any detail panel is shown again.
     */
    private void showMap() {
        if (mapIsAnimating || mapIsOnScreen || mapView == null) { return; }

        if (LocationHandler.locationPermissionGranted(mainAct) && googleMap != null) {
            googleMap.setMyLocationEnabled(true);
        }

        mapView.setVisibility(View.VISIBLE);

        prepareRowsForTransition();

        float dX = -screenItemsContainer.getWidth();
        // Runs from minus the width to 0, so the rows move from 0 to the full width and leave the
        // screen.
        ValueAnimator anim = ValueAnimator.ofFloat(dX, 0);
        anim.setDuration(MAP_ANIM_DURATION);
        anim.addUpdateListener(mapAnimationListener);
        anim.start();
        mapIsAnimating = true;

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mapIsOnScreen = true;
                mapIsAnimating = false;

                for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
                    final View rowView = screenItemsContainer.getChildAt(i);
                    if (rowView instanceof TableRow || rowView instanceof TableRowSeparator) {
                        rowView.setVisibility(View.GONE);
                    }
                }

                tableFooterView.setVisibility(View.GONE);

                if (currentOverlay != null) {
                    currentOverlay.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Shared by both slides. With a container 1080 px wide and a value of -540, the map sits at
     * -540 and every row after it at 540, so the two move edge to edge.
     */
    private ValueAnimator.AnimatorUpdateListener mapAnimationListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mapView.setTranslationX((float) animation.getAnimatedValue());

            float dX = screenItemsContainer.getWidth() + (float) animation.getAnimatedValue();

            // Iterate and slide the views below the map along with it
            for (int i = screenItemsContainer.indexOfChild(mapView) + 1; i <= screenItemsContainer.getChildCount(); i++) {
                if (i >= screenItemsContainer.getChildCount()) {
                    continue;
                }
                View rowView = screenItemsContainer.getChildAt(i);
                rowView.setTranslationX(dX);
            }
        }
    };

    /**
     * The MapView lifecycle methods must be forwarded for the map to resume, pause, release and
     * trim memory correctly; all are skipped when no map was set up.
     */
    @Override
    public void onActivityResumed() {
        super.onActivityResumed();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onActivityPaused() {
        super.onActivityPaused();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onActivityDestroyed() {
        super.onActivityDestroyed();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onActivityLowMemory() {
        super.onActivityLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * The my-location layer comes back only in map mode and with permission; showCurrentOverlay
     * undoes the slide-down done by onStop.
     */
    @Override
    public void onStart(@NonNull ScreenActivityType activityType, @Nullable HashMap<ScreenTransitionDataKey, Object> metaData) {
        super.onStart(activityType, metaData);
        if (mapIsOnScreen && LocationHandler.locationPermissionGranted(mainAct) && googleMap != null) {
            googleMap.setMyLocationEnabled(true);
        }

        showCurrentOverlay();
    }

    /**
     * When the screen stops, the location layer is turned off and the panel slides down but stays
     * attached, so onStart can restore it.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (LocationHandler.locationPermissionGranted(mainAct) && googleMap != null) {
            googleMap.setMyLocationEnabled(false);
        }

        hideCurrentOverlay(false);
    }

    @Override
    public void onStartPopTransition() {
        super.onStartPopTransition();
        // The panel slides away as the screen is popped, and onCancelTransition brings it back if
        // the pop is cancelled.
        hideCurrentOverlay(false);
    }

    @Override
    public void onCancelTransition() {
        super.onCancelTransition();
        showCurrentOverlay();
    }

    /**
     * Slides the panel down by its measured height using translationY; only the fling passes true
     * to detach it afterwards. A panel hidden by hideMap (GONE) is left untouched.
     */
    private void hideCurrentOverlay(final boolean removeFromLayout) {
        if (currentOverlay == null || currentOverlay.getVisibility() == View.GONE) {
            return;
        }

        ValueAnimator anim = ValueAnimator.ofFloat(0, currentOverlay.getMeasuredHeight());
        anim.setDuration(CURRENT_OVERLAY_ANIM_DURATION);
        anim.start();
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentOverlay.setTranslationY((float) animation.getAnimatedValue());
            }
        });
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (removeFromLayout) {
                    removeContentOverlay();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Undoes the slide-down by resetting the translation, unless the panel is GONE because the
     * list is showing.
     */
    private void showCurrentOverlay() {
        if (currentOverlay != null && currentOverlay.getVisibility() != View.GONE) {
            currentOverlay.setTranslationY(0);
        }
    }

    /**
     * After a configuration change the detail controller is updated and the panel gets new layout
     * params and is measured again against the new root width.
     */
    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();

        if (pharmacyDetailVC != null) {
            pharmacyDetailVC.onConfigurationChanged();
        }

        setContentOverlayLayoutParams();
        measureContentOverlay();
    }
}
