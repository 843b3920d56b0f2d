/*
 * Stores a JSON object as its string form in the authdata column of the auth_data table; the
 * no-argument constructor leaves the column null.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONObject;

@Table(name = "auth_data")
public class AuthData extends Model {
    @Column(name = "authdata")
    public String authData;

    public AuthData() { }

    public AuthData(JSONObject data) {
        this.authData = data.toString();
    }
}
