/*
 * Shows a Google Maps MapView as a form field, and adds it to the root view only when the device
 * has Google Maps and a geo API key. The view links itself to its field through field.view and
 * reports the field's text as its value.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.maps.MapView;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;

public final class MapViewField extends MapView implements FieldValueHandler {

	public static String TYPE = "mapViewField";

	private Field field;

	public static boolean create(Context context, ViewGroup rootView, Field field, int currentIndex) {
		// Returning false means no view is created or added and no field layout params are
		// applied.
		if(!Misc.doesHaveGoogleMaps() || !Misc.doesHaveGeoApiKey(context)) {
			return false;
		}

		MapViewField mapViewField = new MapViewField(context, field);
		UIFactory.Helpers.addToRootView(mapViewField, rootView, currentIndex);
		UIFactory.Helpers.applyFieldLayoutParams(context, field);
		return true;
	}

	public MapViewField(Context context, Field field) {
		super(context);

		// -1 is MATCH_PARENT, so the map fills its parent in both directions.
		setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

		this.field = field;
		field.view = this;
	}

	public void conditionalFieldAction() {
	}

	public int getBottomMargin() {
		return 0;
	}

	public Object getFieldValue() {
		// A null or empty text both give null.
		if(field.text != null && !field.text.isEmpty()) {
			return this.field.text;
		}
		return null;
	}

	public void setFieldValue(Object fieldValue) {
	}

	public void onConfigurationChanged() {
	}

	public Field getField() {
		return field;
	}
}
