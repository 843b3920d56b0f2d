/*
 * Holds one specialty's name and id, read once from a JSON object and afterwards only read through
 * the getters.
 */
package com.gardafen.members.sdk.data;

import org.json.JSONObject;

/**
 * One entry of a provider's "provider_specialties".
 */
public final class DoctorSpecialty {
    private final String specialtyName;
    private final int providerSpecialtyId;

    public DoctorSpecialty(JSONObject json) {
        // optString yields an empty string and optInt yields 0 when a key is missing, so a partial
        // entry still builds.
        specialtyName = json.optString("specialty_name");
        providerSpecialtyId = json.optInt("provider_specialty_id");
    }

    public String getSpecialtyName() {
        return specialtyName;
    }

    public int getProviderSpecialtyId() {
        return providerSpecialtyId;
    }
}
