/*
 * Holds the credentials needed to join a video session: an API key, session id and token, plus an
 * optional conference JWT. parse builds it from a JSON object and rejects input lacking any of the
 * three required fields.
 */
package com.gardafen.members.sdk.internal;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class VideoAuthDetails {
    private String tokboxApiKey;
    private String tokboxSessionId;
    private String tokboxToken;

    public String getTokboxApiKey() {
        return tokboxApiKey;
    }

    public String getTokboxSessionId() {
        return tokboxSessionId;
    }

    public String getTokboxToken() {
        return tokboxToken;
    }

    public String getConferenceJWT() {
        return conferenceJWT;
    }

    /**
     * Stays null when built through the public constructor; only the private constructor used by
     * parse sets it.
     */
    private String conferenceJWT;
    private JSONObject videoAuthDetails;

    /**
     * Instantiates a new Video auth details.
     *
     * @param apiId     the api id
     * @param sessionId the session id
     * @param token     the token
     */
    public VideoAuthDetails(@NonNull String apiId, @NonNull String sessionId, @NonNull String token) {
        this.tokboxApiKey = apiId;
        this.tokboxSessionId = sessionId;
        this.tokboxToken = token;
    }

    private VideoAuthDetails(@NonNull String apiId, @NonNull String sessionId, @NonNull String token, JSONObject videoAuthDetails) {
        this(apiId, sessionId, token);
        this.videoAuthDetails = videoAuthDetails;
        // A missing jwt key leaves an empty string here, not null.
        conferenceJWT = videoAuthDetails.optString("jwt");
    }

    public static VideoAuthDetails parse(JSONObject videoAuthDetails) {
        String tokboxAPIKey = videoAuthDetails.optString("apiKey");
        String tokboxSession = videoAuthDetails.optString("sessionId");
        String tokboxToken = videoAuthDetails.optString("token");
        // optString gives an empty string for absent keys, so a missing or empty apiKey, sessionId
        // or token makes parse return null.
        if (tokboxAPIKey.isEmpty() || tokboxSession.isEmpty() || tokboxToken.isEmpty()) {
            return null;
        }
        return new VideoAuthDetails(tokboxAPIKey, tokboxSession, tokboxToken, videoAuthDetails);
    }
}
