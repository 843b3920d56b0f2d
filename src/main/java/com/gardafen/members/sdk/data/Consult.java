package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import org.json.JSONObject;

/**
 * A past consultation as shown in the consultation list. Plain object, not stored.
 */
public final class Consult {
    public JSONObject rawData;
    public String specialtyName;
    public boolean hasExcuse;
    public SpannableStringBuilder diagnosis = new SpannableStringBuilder();
    public String patientName;
    public String doctorsName;
    public String doctorsSpecialty;
    public String formattedDate;
    public String rxPrescribed = "";

    public Consult() {
    }
}
