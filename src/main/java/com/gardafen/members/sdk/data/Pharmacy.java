/*
 * Holds a pharmacy's name, address, phone and fax, vendor ids, distance and map position as public
 * fields that callers fill in. Most fields start as empty strings, so display code does not meet
 * null.
 */
package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;

/**
 * A pharmacy from a search or the member's list. Plain object, not stored.
 */
public final class Pharmacy {
    public JSONObject rawData;
    public String storeName = "";
    public String addressLine1 = "";
    public String addressLine2 = "";
    public String city = "";
    public String state = "";
    public String zip = "";
    public SpannableStringBuilder addressString = new SpannableStringBuilder();
    public String addressStringRaw = "";
    public boolean is24hr;
    public String is24hrLabel = "";
    public boolean isMailOrder;
    public String primaryPhone = "";
    public String formattedPhoneNumber = "";
    public String formattedFaxNumber = "";
    public String erxVendorId = "";
    public String erxVendorCode = "";
    public String pharmacy_id = "";
    public String distance = "";
    /**
     * Kept as a String, not a boolean like is24hr and isMailOrder.
     */
    public String isBranded = "";
    /** -1 means unknown. */
    public double lat = -1;
    /**
     * lng shares lat's starting value of -1.
     */
    public double lng = -1;
    public Marker marker;

    public Pharmacy() {
    }
}
