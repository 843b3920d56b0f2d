/*
 * ActiveAndroid row in http_credentials that holds a user, a password and refresh and two-factor
 * tokens as public columns, saved and loaded through the Model base.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * The stored basic-auth credential of the signed-in person or client.
 */
@Table(name = "http_credentials")
public final class HTTPCredential extends Model {
    @Column(name = "user")
    public String user;

    @Column(name = "password")
    public String password;

    @Column(name = "refreshToken")
    public String refreshToken;

    @Column(name = "twoFactorToken")
    public String twoFactorToken;

    /**
     * ActiveAndroid needs the no-argument constructor to build the rows it loads.
     */
    public HTTPCredential() {
        super();
    }
}
