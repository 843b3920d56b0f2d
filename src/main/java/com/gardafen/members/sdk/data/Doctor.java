package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * A member's doctor as shown in the doctors list. Plain object, not stored.
 */
public final class Doctor {
    public JSONObject rawData;
    public String firstName;
    public String lastName;
    public String fullName;
    public LinkedList<DoctorSpecialty> specialities = new LinkedList<>();
    /** -1 until the first specialty is read. */
    public int primarySpecialityID = -1;
    public String speciality = "";
    public SpannableStringBuilder subLabel = new SpannableStringBuilder();
    /** The numbers fill DoctorEdit's text fields, so a doctor without a fax gives empty ones. */
    public String formattedPhoneNumber = "";
    public String extensionPhoneNumber = "";
    public String phoneNumberID;
    public String formattedFaxNumber = "";
    public String extensionFaxNumber = "";
    public String faxNumberID;
    public int providerId;
    public boolean isPrimary;
    public int memberProviderRelationId;

    public Doctor() {
    }
}
