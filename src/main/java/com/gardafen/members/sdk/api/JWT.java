/*
 * Reads a login token reply from JSON into public fields; each key is read with optString or
 * optInt, so a missing key gives an empty string or zero.
 */
package com.gardafen.members.sdk.api;

import org.json.JSONObject;

/** @hide */
@SuppressWarnings({"unused"})
public final class JWT
{
    public String token;
    public String domainId;
    public String domain;
    public int personId;

    public JWT(JSONObject jdtData)
    {
        token = jdtData.optString("jwt_token");
        domainId = jdtData.optString("domain_id");
        domain = jdtData.optString("domain");
        personId = jdtData.optInt("person_id");
    }

    @Override
    public String toString()
    {
        return token == null ? "NULL" : token;
    }
}
