package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * The stored OAuth tokens, used when no basic-auth credential is stored.
 */
@Table(name = "oauth_params")
public final class OauthParams extends Model {
    @Column(name = "accessToken")
    public String accessToken;

    @Column(name = "refreshToken")
    public String refreshToken;

    public OauthParams() {
        super();
    }
}
