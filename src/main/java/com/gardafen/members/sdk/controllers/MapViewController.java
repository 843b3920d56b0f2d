/*
 * Shows a Google map with a marker for each address listed in the screen data, and offers to open
 * a tapped marker in the Google Maps app. setupScreenWithData reads the addresses, then finds the
 * "pharmacyMap" field's view. It starts that view's lifecycle and requests the map asynchronously.
 * When the map is ready, it is configured, centered on a default point and handed to drawMapData.
 * drawMapData geocodes the addresses on a background thread, adds markers on the UI thread and
 * refits the camera. The activity and screen callbacks forward lifecycle events to the MapView and
 * toggle the my-location layer.
 */
package com.gardafen.members.sdk.controllers;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.MapViewField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

final public class MapViewController extends BaseViewController {

	public static final String NAME = "MapViewController";
	
	private MapView mapView;
	private GoogleMap googleMap;
	/**
	 * Initial camera target, with the zoom below, used until markers are drawn; the zoom is also
	 * reused when exactly one marker is found.
	 */
	private LatLng MAP_DEFAULT_LAT_LNG = new LatLng(40.748368, -73.985809);
	private int MAP_DEFAULT_ZOOM_LEVEL = 15;
	private Field mapViewField;

	public void setupScreenWithData(Screen screenData) {
		super.setupScreenWithData(screenData);
		// The addresses to mark come with the screen, as screen_data.addresses ("street, city (Label)")
		Object addresses = Misc.screenDataObject(screenData, "addresses");
		if (addresses instanceof JSONArray) {
			ArrayList<String> list = new ArrayList<>();
			for (int i = 0; i < ((JSONArray) addresses).length(); i++) list.add(((JSONArray) addresses).optString(i));
			setAddressDictionary(list);
		}
		mapViewField = Field.getFieldByName(screenData.fields, "pharmacyMap");
		if (mapViewField != null && mapViewField.view != null) {
		    // The field's view must be a MapViewField, which is used directly as the MapView.
		    MapViewField mapViewTest = (MapViewField) mapViewField.view;
			mapView = mapViewTest;
			// A MapView needs its lifecycle calls forwarded. It is created with no saved state and
			// resumed here, and the overrides below forward pause, resume, destroy and low memory.
			mapView.onCreate(null);
			mapView.onResume();

			mapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					MapViewController.this.googleMap = googleMap;
					MapViewController.this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					// setMyLocationEnabled needs location permission, so the layer and its button
					// are turned on only when permission is granted.
					if (LocationHandler.locationPermissionGranted(mainAct)) {
						MapViewController.this.googleMap.setMyLocationEnabled(true);
						MapViewController.this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
					}
					MapViewController.this.googleMap.setBuildingsEnabled(true);
					MapViewController.this.googleMap.getUiSettings().setCompassEnabled(true);
					MapViewController.this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MAP_DEFAULT_LAT_LNG,MAP_DEFAULT_ZOOM_LEVEL));

					// Runs only once googleMap is set, because drawMapData does nothing while the
					// map is null.
					MapViewController.this.drawMapData();

					MapViewController.this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
						@Override
						public boolean onMarkerClick(final Marker marker) {
							// Returning true consumes the tap, which skips the map's default info
							// window and camera move. Markers missing a title or snippet keep that
							// default behaviour instead.
							boolean boolToReturn = false;
							if (marker.getTitle() != null && marker.getSnippet() != null) {
								MapViewController.this.didTapMarker(marker);
								boolToReturn = true;
							}

							return boolToReturn;
						}
					});

				}
			});

		}
	}

	private void didTapMarker(final Marker marker) {
		// Example: a marker at 40.7, -73.9 titled "Main" gives
		// "geo:40.7,-73.9?q=40.7,-73.9(Main)", which drops a labeled pin at that point.
		final Uri mapsUri = Uri.parse("geo:" + marker.getPosition().latitude + "," + marker.getPosition().longitude + "?q=" +marker.getPosition().latitude + "," + marker.getPosition().longitude + "(" + marker.getTitle() + ")");
		final Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapsUri);
		// Restricts the intent to the Google Maps app rather than any app that handles geo URIs.
		mapIntent.setPackage("com.google.android.apps.maps");

        ArrayList<Field> alertButtons = new ArrayList<>();
		String barColor = screenData.barColor;
        Field acceptField = new Field();
        acceptField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        acceptField.color = barColor;
        // Example: with an empty bar color and a "navy" background, the button is "navy". With a
        // white or clear background it is "lightBlue" instead.
        if (barColor.isEmpty() || barColor.equalsIgnoreCase("white")) {
            if (screenData.backgroundColor.equalsIgnoreCase("white") || screenData.backgroundColor.equalsIgnoreCase("clear")) {
                acceptField.color = "lightBlue";
            } else {
                acceptField.color = screenData.backgroundColor;
            }

        }
        acceptField.image = "icn-ok";
        acceptField.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field sender) {
                MapViewController.this.mainAct.dismissAlertView(true);
                MapViewController.this.mainAct.startActivity(mapIntent);
            }
        };
        alertButtons.add(acceptField);

        // Cancel uses the platform's standard cancel label. Only the Okay button dismisses the
        // alert and launches Maps.
        mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Go to Maps"), null, ApiInstance.activityHelper.getLocalizedString("You will be redirected to Google Maps"), this.activity.getString(android.R.string.cancel), alertButtons, false, null);
	}

	/**
	 * Raw address strings, from the screen data or the setter. When null or empty, drawMapData
	 * adds no markers.
	 */
	private ArrayList<String> addressDictionary;

	public void setAddressDictionary(ArrayList<String> addressDictionary) {
		this.addressDictionary = addressDictionary;
	}

	/**
	 * Replaced with a new list on each draw, on the UI thread.
	 */
	private ArrayList<Marker> mapMarkers;

	private void drawMapData() {
		if (this.addressDictionary != null && this.addressDictionary.size() > 0) {
			if (Geocoder.isPresent() && googleMap != null) {
				// Lookups are made with an English locale, whatever the device language.
				Geocoder geoCoder = new Geocoder(this.activity, Locale.ENGLISH);
				List<Address> searchResults = new ArrayList<Address>();
				// getFromLocationName blocks, so the lookups run on their own thread and the markers
				// are drawn back on the UI thread.
				new Thread(() -> {
					// Empty entries are skipped. An IOException drops only that entry, and only the
					// first geocoder match is kept. Example: "12 Main St (Store)" searches "12 Main St
					// ", and "12 Main St" with no label searches it whole.
					for (String rawAddress : this.addressDictionary) {
						try {
							if (rawAddress.length() > 0) {
								// The address is the part before the opening parenthesis, if there is one
								int parenthesisIndex = rawAddress.indexOf("(");
								String addressToSearch = parenthesisIndex < 0 ? rawAddress : rawAddress.substring(0, parenthesisIndex);
								List<Address> tempResults = geoCoder.getFromLocationName(addressToSearch, 1);
								if (tempResults.size() > 0) {
									Address tempAddress = tempResults.get(0);
									Bundle bundle = new Bundle();
									// The searched text becomes the snippet and the geocoder's
									// feature name the title. A result with a null feature name
									// has no title, so tapping its marker falls through to the
									// map's default behaviour.
									bundle.putString("rawAddress", addressToSearch);
									tempAddress.setExtras(bundle);
									searchResults.add(tempAddress);
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
					activity.runOnUiThread(() -> {
						// Removes markers from any earlier draw before the new ones are added.
						googleMap.clear();
						mapMarkers = new ArrayList<Marker>();
						for (Address address : searchResults) {
							MarkerOptions mapOptions = new MarkerOptions();
							mapOptions.position(new LatLng(address.getLatitude(), address.getLongitude()));
							mapOptions.title(address.getFeatureName());
							mapOptions.snippet(address.getExtras().getString("rawAddress", address.getFeatureName()));
							mapMarkers.add(googleMap.addMarker(mapOptions));
						}

						// One marker is centered at the default zoom, and several are fitted
						// inside their bounds with 10 pixels of padding. With no results, the
						// camera stays at the default point.
						if (mapMarkers.size() == 1) {
							googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapMarkers.get(0).getPosition(), MAP_DEFAULT_ZOOM_LEVEL));
						} else if (mapMarkers.size() > 1) {
							final LatLngBounds.Builder builder = LatLngBounds.builder();
							for (int i = 0; i < mapMarkers.size(); i++) {
								builder.include(mapMarkers.get(i).getPosition());
							}
							googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
						}

					});
				}, "td__MapGeocoder").start();
			}
		}
	}

	public boolean isRecentData() {
		return false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// The my-location layer is switched off while the screen is stopped and back on in
		// onStart. Both steps need permission and a ready map.
		if (LocationHandler.locationPermissionGranted(mainAct)) {
			if (MapViewController.this.googleMap != null) {
				MapViewController.this.googleMap.setMyLocationEnabled(false);
			}

		}
	}

	@Override
	public void onStart(@NonNull ScreenActivityType type, @Nullable HashMap<ScreenTransitionDataKey, Object> data) {
		super.onStart(type, data);

		if (LocationHandler.locationPermissionGranted(mainAct)) {
			if (MapViewController.this.googleMap != null) {
				MapViewController.this.googleMap.setMyLocationEnabled(true);
			}

		}

	}

	@Override
	public void onActivityResumed() {
		super.onActivityResumed();

		// Forwarded so the map resumes with the activity.
		if (mapView != null) {
			mapView.onResume();
		}
	}

	@Override
	public void onActivityPaused() {
		super.onActivityPaused();

		// Forwarded so the map pauses with the activity.
		if (mapView != null) {
			mapView.onPause();
		}
	}

	@Override
	public void onActivityDestroyed() {
		super.onActivityDestroyed();

		// Forwarded so the map releases its resources when the activity is destroyed.
		if (mapView != null) {
			mapView.onDestroy();
		}
	}

	@Override
	public void onActivityLowMemory() {
		super.onActivityLowMemory();

		// Forwarded so the map can free memory when the system runs low.
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}
	
}
