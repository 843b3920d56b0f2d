/*
 * Stores a JSON object's string form in the authentication column of the sso_auth table; the
 * no-argument constructor leaves that column null.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONObject;

@Table(name = "sso_auth")
final public class SSOAuth extends Model {
    @Column(name = "authentication")
    public String authentication;

    public SSOAuth() {}

    public SSOAuth(JSONObject json) {
        this.authentication = json.toString();
    }
}
