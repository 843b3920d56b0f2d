/*
 * Sends blocking HTTP requests with OkHttp to a base URL chosen at construction, through one
 * shared instance that holds the client and all authentication state. The constructor resolves the
 * base URL (production flag, an "eu" preset, then a stored server preference), sets timeouts and
 * optional certificate pinning, and reloads stored credentials from the ActiveAndroid database.
 * Each request built by buildRequest or makeMultiPartApiCall gets its auth headers from
 * addAuthInfoToHeader. makeApiCall returns a Pair of a success flag and a JSONObject, JSONArray,
 * ResponseFile or Error; the search helpers cancel the previous search and then map server codes
 * through handleResponse. The saveCredential family replaces the in-memory auth state and persists
 * it, which changes the headers on every later request.
 */
package com.gardafen.members.sdk.api;

import android.content.Context;
import android.util.Pair;

import com.activeandroid.query.Select;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.AuthData;
import com.gardafen.members.sdk.data.HTTPCredential;
import com.gardafen.members.sdk.data.ImageUploadRequestBody;
import com.gardafen.members.sdk.data.OauthParams;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.SSOAuth;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.AnalyticsEventType;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Localization;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GardafenAPI {

    /**
     * Compared for exact equality with the urlString given to makeApiCall, so only calls passing
     * exactly this string skip the lastRequestTime update.
     */
    public final static String TOKEN_REFRESH_URL = "authentication/token_refresh";

    /**
     * Static, so the token and base URL are shared across the class; formUrlString reads
     * tasBaseUrl without an instance, and tasBaseUrl may be preset to "eu" before the first
     * getInstance to pick the EU production URL.
     */
    static public String gardafenApiToken;
    static public String tasBaseUrl;
    /**
     * Read only in the constructor, so it must be set before the first getInstance call to have
     * any effect.
     */
    static public boolean useProductionEndpoint = false;
    /**
     * Serves only as the template for newBuilder in the constructor, which replaces it with the
     * configured client.
     */
    private OkHttpClient client = new OkHttpClient();

    /**
     * The constructor fills either credentials (from a stored HTTPCredential) or accessToken (from
     * stored OauthParams), never both; deleteExistingCredentials clears all four of these fields.
     */
    public String credentials = null;
    public String accessToken = null;
    public String refreshToken = null;
    public JWT jwt;
    /**
     * Each is sent verbatim as its own request header when non-null.
     */
    public JSONObject ssoAuthJson, authData;
    /**
     * Replaced by each makeApiCall made with isHUD true, so it only ever refers to the most recent
     * such call.
     */
    public Call hudTask;
    /**
     * Set in makeApiCall by exact match on the request path and cancelled by lookupCompanyByTag
     * and searchEHRItem before they start a new search.
     */
    private Call lastCompanyLookupRequest, lastAllergyLookupRequest, lastMedicatonLookupRequest;

    private Context context;

    public final static String HEADER_NAME_API_TOKEN = "Gardafen-API-Request-Token";
    public final static String HEADER_NAME_AUTH = "Authorization";
    public final static String HEADER_NAME_DEVICE_INFO = "Mobile-APP-Request";
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Only POST sends a JSON body; the other methods carry their params in the query string.
     */
    public static enum HTTPMethod {
        GET, POST, HEAD, DELETE
    }

    private static GardafenAPI instance;

    /**
     * Returns the "error" field only when the second element is a JSONObject with a non-empty
     * value; an Error object, an array or a missing field all give null, because optString returns
     * "" for a missing key.
     */
    public static String getResponseErrorString(Pair<Boolean, ?> response) {
        Object o = response.second;
        if(o != null && o instanceof JSONObject) {
            String err = ((JSONObject)o).optString("error");
            if(!err.isEmpty()) {
                return err;
            }
        }

        return null;
    }

    private GardafenAPI(Context context, final String apiKey) {
        this.context = context;
        // gardafenApiToken is static, so this assignment is shared by every caller of the class.
        this.gardafenApiToken = apiKey;

        // Production uses the EU resource only when tasBaseUrl was preset to "eu", else the
        // default production resource; outside production a preset tasBaseUrl is kept and the
        // resource is used only when it is null. Example: production with "eu" preset gives
        // production_eu_tas_base_url.
        if(useProductionEndpoint) {
            if(tasBaseUrl != null && tasBaseUrl.equals("eu")) {
                tasBaseUrl = context.getResources().getString(R.string.production_eu_tas_base_url);
            } else {
                tasBaseUrl = context.getResources().getString(R.string.production_tas_base_url);
            }
        } else if(tasBaseUrl == null) {
            tasBaseUrl = context.getResources().getString(R.string.tas_base_url);
        }

        // Checked after the block above, so a stored "pref_server" value wins in every mode.
        String pref = ApiInstance.getPref("pref_server", null);
        if (pref != null) {
            // user defined server url overrides this stuff
            tasBaseUrl = pref;
        }

        OkHttpClient.Builder builder = client.newBuilder();
        // 60 seconds in production builds and 120 otherwise, applied alike to connect, read and
        // write.
        int seconds = context.getResources().getBoolean(R.bool.isProduction) ? 60 : 120;
        builder.connectTimeout(seconds, TimeUnit.SECONDS)
                .readTimeout(seconds, TimeUnit.SECONDS)
                .writeTimeout(seconds, TimeUnit.SECONDS);

        // enable SSL pinning only if we have to
        if (context.getResources().getBoolean(R.bool.enableSSLPinning)) {
            try {
                // CertificatePinner matches on host names, so the scheme is stripped first; all
                // seven pins are registered for that one host and OkHttp accepts the connection
                // when any one of them matches the server chain.
                String url = tasBaseUrl.replace("https://","");
                CertificatePinner cp = new CertificatePinner.Builder()
                .add(url, "sha256/8Rw90Ej3Ttt8RRkrg+WYDS9n7IS03bk5bjP/UXPtaY8=")
                .add(url, "sha256/Ko8tivDrEjiY90yGasP6ZpBU4jwXvHqVvQI0GS3GNdA=")
                .add(url, "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=")
                .add(url, "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=")
                .add(url, "sha256/jQJTbIh0grw0/1TkHSumWb+Fs0Ggogr621gT3PvPKG0=")
                .add(url, "sha256/FEzVOUp4dF3gI0ZVPRJhFbSJVXR+uQmMH65xhs1glH4=")
                .add(url, "sha256/Y9mvm0exBk1JoQ57f9Vm28jKo5lFm/woKcVxrYxu80o=")
                .build();

                builder.certificatePinner(cp);
            } catch (Exception e) {
                // don't crash the app if pinning can't be set up
            }
        }

        client = builder.build();

        // getting credentials
        if (! Misc.isSdk()) {
            // Only outside SDK mode are stored credentials loaded; executeSingle gives the first
            // row or null, and a complete user/password row takes precedence, with OauthParams
            // read only when no such row exists.
            HTTPCredential credential =  new Select().from(HTTPCredential.class).executeSingle();
            if ((credential != null) && (credential.user != null) && (credential.password != null)) {
                credentials = Credentials.basic(credential.user, credential.password);
                // An empty stored refresh token is ignored, leaving refreshToken null so no
                // refresh header is sent.
                if ((credential.refreshToken != null) && (! credential.refreshToken.isEmpty()))
                    refreshToken = credential.refreshToken;
            } else {
                // lets see if we need to do OAuth
                OauthParams params = new Select().from(OauthParams.class).executeSingle();
                if(params != null) {
                    accessToken = params.accessToken;
                    refreshToken = params.refreshToken;
                }
            }
        }
        // These run even in SDK mode and restore the JSON persisted by saveSSOCredentials and
        // saveAuthData.
        setSSOCredentials();
        setAuthData();
    }

    /**
     * A stored value that fails to parse leaves authData null, so no authentication-data header is
     * sent.
     */
    private void setAuthData() {
        AuthData ad = ApiInstance.data.getAuthData();
        if (ad != null && ad.authData != null) {
            try {
                authData = new JSONObject(ad.authData);
            } catch (JSONException e) {

            }
        }
    }

    /**
     * A stored value that fails to parse leaves ssoAuthJson null, so no authentication-sso header
     * is sent.
     */
    private void setSSOCredentials() {
        SSOAuth auth = ApiInstance.data.getSSOCredentials();
        if (auth != null && auth.authentication != null) {
            try {
                ssoAuthJson = new JSONObject(auth.authentication);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Synchronized so concurrent first calls build only one instance; every later call ignores its
     * context and apiKey, so the first caller fixes the base URL, token and client settings.
     */
    public synchronized static GardafenAPI getInstance(Context context, final String apiKey) {
        if (instance == null)
            instance = new GardafenAPI(context, apiKey);

        return instance;
    }

    /**
     * Blocking POST of {"consultation_id": cid} to the base URL plus "/consult_status"; returns
     * the parsed body on 200 and null on an empty id, any other status, a non-JSON body or any
     * exception. cid must not be null because the emptiness check runs outside the try.
     */
    public JSONObject getConsultStatus(final String cid) {
        Logger.TDLogI(this, " getConsultStatus: " + cid);

        if(cid.isEmpty()) {
            return null;
        }

        try {
            Request.Builder requestBuilder = buildRequest();

            JSONObject json = new JSONObject();
            json.put("consultation_id", cid);

            RequestBody body = RequestBody.create(GardafenAPI.JSON_MEDIA_TYPE, json.toString());
            requestBuilder.post(body);
            requestBuilder.addHeader("Content-Type", "application/json");
            String url = tasBaseUrl + "/consult_status";
            requestBuilder.url(url);
            Request request = requestBuilder.build();
            Response response = client.newCall(request).execute();

            if (response.code() != 200) {
                Logger.TDLogE(this, " getConsultStatus Code: " + response.code());
                // The body is not read on this path, so it is closed to release the connection.
                response.body().close();
            } else {
                return new JSONObject(response.body().string());
            }
        } catch (Exception e) {
            Logger.TDLogE(this, " getConsultStatus Exception: " + e.getMessage());
        }

        return null;
    }

    /**
     * Any url starting with "http" in any case, which includes "https", is kept as given; anything
     * else is treated as a path on tasBaseUrl. Example: "ehr/drug_search" becomes tasBaseUrl +
     * "/ehr/drug_search", and "/ehr/allergy_search_v2" gets no extra slash.
     */
    public static String formUrlString(String url) {
        /* lets make sure url is in a nice, normalized
        form*/

        if (! (url.toLowerCase().startsWith("https")) && (! url.toLowerCase().startsWith("http"))) {
            if (url.startsWith("/"))
                url = tasBaseUrl + url;
            else
                url = tasBaseUrl + "/" + url;
        }

        return url;
    }

    /**
     * Blocks until the response arrives, so it must run off Android's main thread. On 200 it
     * returns (true, JSONObject, JSONArray or ResponseFile); every other outcome returns (false,
     * Error) with the HTTP status, or 500 when no response could be used.
     */
    public Pair<Boolean, Object> makeApiCall(final HTTPMethod hmethod, final String urlString,
                                      HashMap<String, Object> params, boolean isHUD) {

          // Records when the last user-driven request was made; token refresh calls are left out
          // so they don't count as activity.
          if(!urlString.equals(TOKEN_REFRESH_URL)) {
              ApiInstance.lastRequestTime = System.currentTimeMillis();
          }
        
        /* make sure a consult request carries a member id */
        if ((ApiInstance.activityHelper != null) && (urlString.contains("screens/request_consult/new")) &&
                (params != null)) {

            // A missing or empty member_id is only logged; the request is still sent.
            Object memberId = params.get("member_id");
            if (memberId == null) {
                ApiInstance.activityHelper.logException(new Exception("makeApiCall: no member_id"));
            } else if (memberId.toString().isEmpty())
                ApiInstance.activityHelper.logException(new Exception("makeApiCall, member_id empty"));
        }
        // Kept when an error body cannot be parsed; a parsable body without "error" replaces it
        // with "" because optString returns "" for a missing key.
        String responseErrorMessage = Localization.defaultNetworkError();
        // Named values for Pair.first, used on every return path.
        Boolean fail = false, success = true;
        Response response;
        Request request;
        Call call = null;

        try {
            String urlStr = formUrlString(urlString);

            Request.Builder requestBuilder = buildRequest();

            // POST needs nothing here because its body is attached further down; the default
            // branch cannot be reached with the four enum values.
            switch (hmethod) {
                case GET:
                    requestBuilder.get();
                    break;
                case POST:
                    break;
                case HEAD:
                    requestBuilder.head();
                    break;
                case DELETE:
                    requestBuilder.delete();
                    break;
                default:
                    break;
            }

            // GET, HEAD and DELETE put params in the query string, and serializeParams empties the
            // caller's map while doing so. Example: GET "registrations_search" with {term: "acme"}
            // requests tasBaseUrl + "/registrations_search?term=acme".
            if (hmethod == HTTPMethod.GET || hmethod == HTTPMethod.HEAD || hmethod == HTTPMethod.DELETE) {
                if (params != null)
                    urlStr = urlStr + "?" + serializeParams(params); // append params to url
            } else {
                // A POST without params still gets a map so the current user's data can be added;
                // the caller's own map is changed when one is given.
                if(params == null) {
                    params = new HashMap<String, Object>();
                }

                //always add the user data
                User cUser = ApiInstance.data.currentUser();
                if(cUser != null) {
                    String userData = cUser.data;
                    if(userData != null) {
                        params.put("user_data", userData);
                    }
                }

                String string_json = JSON.toJSON(params).toString();

                RequestBody body = RequestBody.create(GardafenAPI.JSON_MEDIA_TYPE, string_json);
                Logger.TDLogI(this, " POST body: " + string_json);
                requestBuilder.post(body);
                requestBuilder.addHeader("Content-Type", "application/json");
            }

            Logger.TDLogI(this, " url: " + urlStr);
            requestBuilder.url(urlStr);
            request = requestBuilder.build();
            Logger.TDLogI(this, "headers: " + request.headers().names());
            call = client.newCall(request);
            // remember search calls so a newer search can cancel them
            if (urlString.equals("registrations_search")) {
                lastCompanyLookupRequest = call;
            } else if (urlString.equals("ehr/drug_search")) {
                lastMedicatonLookupRequest = call;
            } else if (urlString.equals("/ehr/allergy_search_v2")) {
                lastAllergyLookupRequest = call;
            }

            // The field keeps only the latest HUD call, so an earlier one can no longer be
            // cancelled through it.
            if (isHUD)
                hudTask = call; //keep track of these tasks so we can cancel them

            // Cancelling this call from another thread makes execute throw, which lands in the
            // general catch below with an empty message.
            response = call.execute();
            Logger.TDLogI(this, " code: " + response.code());

            // Any status other than 200, other 2xx codes included, is returned as a failure
            // carrying that status code.
            if (response.code() != 200) {
                try  {
                    String bstring = response.body().string();
                    Logger.TDLogI(this, " response: " + bstring);

                    if (ApiInstance.activityHelper != null) ApiInstance.activityHelper.logEvent(AnalyticsEventType.NETWORK,
                            "makeApiCall for url: " + urlString + " error code: " + response.code() + ", response: " + bstring);
                    // A non-JSON error body is caught silently, leaving the default network error
                    // message.
                    JSONObject json = new JSONObject(bstring);
                    responseErrorMessage = json.optString("error");
                } catch (Exception e2) {}

                return new Pair<>(fail, new Error(response.code(), responseErrorMessage));
            } else {
                try  {
                    // check if we have a file response
                    if(response.body().contentType() != null
                            && ResponseFile.Extensions.containsType(response.body().contentType().toString())) {
                        return saveStreamToFile(response.body());
                    }

                    String bstring = response.body().string();
                    Logger.TDLogI(this, " response: " + bstring);

                    // The body is tried as an object and then as an array; if both fail, the
                    // exception reaches the catch below, which logs it and falls through to the
                    // 500 error at the end.
                    try{
                        return new Pair<>(success, new JSONObject(bstring));
                    } catch(JSONException e2) {
                        return new Pair<>(success, new JSONArray(bstring));
                    }

                } catch (Exception e) {
                    Logger.TDLogE(this, " response exception: " + e.getMessage());
                }
            }
        } catch (SSLPeerUnverifiedException e) {
            // invalid SSL cert in use
            if (MainActivity.mainActivity != null)
                MainActivity.mainActivity.showInvalidSSLPinScreen();

            Logger.TDLogE(this, " api call exception: " + e.getClass() + " : " + e.getMessage());
            responseErrorMessage = Localization.defaultNetworkError();
        } catch (Exception e) {
            Logger.TDLogE(this, " api call exception: " + e.getClass() + " : " + e.getMessage());
            // A cancelled call gets an empty message so callers can tell it apart from a real
            // network failure.
            responseErrorMessage = (call != null) && (call.isCanceled()) ? "" : Localization.defaultNetworkError();
        }

        // Reached after an exception or an unparsable 200 body; the 500 code is set here, not
        // received from the server.
        return new Pair<>(fail, new Error(500, responseErrorMessage));
    }

    /**
     * Each download of a type overwrites the same "gardafen.<name>" file. A missing or zero-length
     * file counts as a failure.
     */
    private Pair<Boolean, Object> saveStreamToFile(ResponseBody rBody) {
        // Named values for Pair.first, as in makeApiCall.
        Boolean fail = false, success = true;

        try {
            //now, lets try to save file to disk
            String mediaType = rBody.contentType().toString();
            // A type with no known file name is reported as a download failure without writing
            // anything.
            String fileName = ResponseFile.fileNameForType(mediaType);
            if(fileName == null) {
                ApiInstance.activityHelper.logException(new Exception("Unsupported file type downloaded: " + mediaType));
                return new Pair<>(fail, new Error(500, "Failed to download file"));
            }

            // Kept in the shared documents directory under "gardafen." plus the name for the type.
            File file = new File(Misc.getSharedDocumentsDir(context), "gardafen." + fileName);

            // The finally block closes the sink even when writeAll throws; that exception then
            // becomes "Failed to write file to disk".
            BufferedSink sink = Okio.buffer(Okio.sink(file));
            try {
                sink.writeAll(rBody.source());
            } finally {
                sink.close();
            }

            //lets check the file size
            if(file.exists() && (file.length() != 0)) {
                    return new Pair<>(success, new ResponseFile(file, mediaType));
            }

        } catch (Exception e) {
            return new Pair<>(fail, new Error(500, "Failed to write file to disk"));
        }

        return new Pair<>(fail, new Error(500, "Failed to download file"));
    }

    /**
     * Shared by getConsultStatus and makeApiCall; makeMultiPartApiCall sets its own headers
     * instead. FORCE_NETWORK makes OkHttp skip any cached response.
     */
    private Request.Builder buildRequest() {
        /*
        This method does some boilerplate stuff to the request
        before being sent
         */
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
        requestBuilder.addHeader("Accept", "application/json");
        requestBuilder.addHeader(HEADER_NAME_API_TOKEN, gardafenApiToken);
        requestBuilder.addHeader(HEADER_NAME_DEVICE_INFO, Misc.getDeviceInfoForApp(context));
        addAuthInfoToHeader(requestBuilder);
        return requestBuilder;
    }

    /**
     * True when basic credentials, a JWT token or an OAuth access token is present; a refresh
     * token, SSO data or auth data alone do not count.
     */
    public boolean hasCredentials() {
        if(credentials == null && (jwt == null || jwt.token == null) && accessToken == null) {
            return false;
        }

        return true;
    }

    /**
     * addHeader appends rather than replaces, so each auth field that is set adds its own
     * Authorization header; the save methods clear the others first, so normally only one is
     * present.
     */
    private void addAuthInfoToHeader(Request.Builder requestBuilder) {
        if (this.credentials != null) {
            Logger.TDLogI(this, " http auth set");
            requestBuilder.addHeader(this.HEADER_NAME_AUTH, this.credentials);
        }
        if (this.accessToken != null) {
            Logger.TDLogI(this, " oauth access token set");
            requestBuilder.addHeader(this.HEADER_NAME_AUTH, "Bearer " + this.accessToken);
        }
        if (this.refreshToken != null) {
            // The refresh token travels on every request in its own header, not only on token
            // refresh calls.
            requestBuilder.addHeader("oauth-refresh-token", this.refreshToken);
        }
        if (this.jwt != null && this.jwt.token != null) {
            Logger.TDLogI(this, " jwt auth set");
            requestBuilder.addHeader(this.HEADER_NAME_AUTH, "Bearer " + this.jwt.token);
        }

        if (this.ssoAuthJson != null) {
            // The JSON objects are serialised with toString into single header values.
            requestBuilder.addHeader("authentication-sso", this.ssoAuthJson.toString());
        }

        if (this.authData != null) {
            requestBuilder.addHeader("authentication-data", this.authData.toString());
        }
    }


    /**
     * Uploads one photo as a single form part whose Content-Disposition carries the title, file
     * name and every param as extra attributes, not as separate parts; returns (true, JSONObject)
     * on 200 and (false, Error) otherwise.
     */
    public Pair<Boolean, ?> makeMultiPartApiCall(final String urlString, Photo photo,
                                       final HashMap<String, ?> params,
                                       ImageUploadRequestBody.ProgressListener progressListener) {
        String response;
        Boolean fail = false, success = true;
        String responseErrorMessage = Localization.defaultNetworkError();

        try {
            String urlStr = formUrlString(urlString);

            Logger.TDLogI(this, " makeMultiPartApiCall" + ", url: " + urlString + " ," + "params: " + params);

            // Uses a fixed boundary string rather than a random one.
            MultipartBody.Builder body = new MultipartBody.Builder("GardafenMultiPartBoundary")
                    .setType(MultipartBody.FORM);

            String uploadName = photo.uploadFilename;
            uploadName = uploadName.replace(":nopm:", ""); // strip the fake suffix
            // Only names ending in ".png" in any case are changed: the whole name is lowercased
            // and its last "png" becomes "jpg". Example: "Scan.PNG" becomes "scan.jpg"; other
            // names keep their case.
            String s = uploadName.toLowerCase();
            if(s.endsWith(".png")) {
                uploadName = replaceLast("png", "jpg", uploadName.toLowerCase());
            }

            StringBuilder contentDisposition = new StringBuilder("form-data");
            // The name attribute is the photo title, unquoted, while the filename is quoted.
            contentDisposition.append("; name=").append(photo.title)
                    .append("; filename=\"")
                    .append(uploadName)
                    .append("\"");

            //add attachment_type_cd and member_id first
            String[] toAdd = {"attachment_type_cd", "member_id"};
            // Both keys are removed from the caller's map even when absent so the loop below does
            // not add them a second time. Example: {member_id: 42, note: "x"} yields "...;
            // member_id=42; note=x".
            if(params != null) {
                for(int i = 0; i < toAdd.length; i++) {
                    String k = toAdd[i];
                    if (params.containsKey(k)) {
                        contentDisposition.append("; ").append(k).append("=").append(params.get(k));
                    }
                    params.remove(k);
                }
            }

            if(params != null) {
                for (Map.Entry<String, ?> entry : params.entrySet()) {
                    contentDisposition.append("; ").append(entry.getKey()).append("=").append(entry.getValue());
                }
            }

            // addUnsafeNonAscii allows characters such as accented letters in the title or file
            // name that OkHttp's plain add would reject.
            Headers headers = new Headers.Builder()
                    .addUnsafeNonAscii("Content-Disposition", contentDisposition.toString())
                    .build();

            // The photo's bytes and the progress reporting come from ImageUploadRequestBody.
            body.addPart(headers, new ImageUploadRequestBody(context, photo, progressListener));

            final Request.Builder requestBuilder = new Request.Builder()
                    .addHeader("Accept", "application/json,text/plain")
                    .addHeader("Accept-Language", "en-us")
                    .addHeader("Proxy-Connection", "keep-alive")
                    .addHeader(this.HEADER_NAME_API_TOKEN, gardafenApiToken)
                    .addHeader(HEADER_NAME_DEVICE_INFO, Misc.getDeviceInfoForApp(context))
                    .tag(photo.uuid)
                    .url(urlStr)
                    .post(body.build());

            // Auth headers go on last, as in buildRequest, but this request gets no FORCE_NETWORK
            // cache control and no user_data.
            addAuthInfoToHeader(requestBuilder);
            Request rRequest = requestBuilder.build();

            Logger.TDLogI(this, " url: " + urlStr);
            Response rResponse = client.newCall(rRequest).execute();
            Logger.TDLogI(this, " code: " + rResponse.code());

            // Handles errors as makeApiCall does, without the analytics logging.
            if (rResponse.code() != 200) {
                try  {
                    String bstring = rResponse.body().string();
                    Logger.TDLogI(this, " response: " + bstring);
                    JSONObject json = new JSONObject(bstring);
                    responseErrorMessage = json.optString("error");
                } catch (Exception e2) {

                }
                return new Pair<>(fail, new Error(rResponse.code(), responseErrorMessage));
            }

            try  {
                response = rResponse.body().string();
                Logger.TDLogI(this, " response: " + response);

                // Only a JSON object is accepted; an array or other body ends in the 500 error
                // below.
                return new Pair<>(success, new JSONObject(response));
            } catch (Exception e) {
                Logger.TDLogE(this, " response exception: " + e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.TDLogE(this, " api call exception: " + e.getClass() + " : " + e.getMessage());
            responseErrorMessage = Localization.defaultNetworkError();
        }

        return new Pair<>(fail, new Error(500, responseErrorMessage));
    }


    /**
     * Keys are used as given and values are URL-encoded as UTF-8 form data, so a space becomes
     * "+"; order follows HashMap iteration. Each entry is removed after use, so the map is empty
     * afterwards. Example: {term: "a b"} gives "term=a+b"; a null value throws.
     */
    private String serializeParams(HashMap<String, ?> params) throws Exception {
        /* This method takes in a dictionary of parameters and
        serializes them to a desired string
         */
        Iterator<? extends Map.Entry<String, ?>> iter = params.entrySet().iterator();
        String serialized_params = "";

        while (iter.hasNext()) {
            Map.Entry<String, ?> entry = iter.next();
            String next_param = entry.getKey() + "=" +
                                   URLEncoder.encode((entry.getValue()). toString(), "UTF-8");
            if (serialized_params.isEmpty())            // first pram
                serialized_params = serialized_params + next_param;
            else                                        // remaining params
                serialized_params = serialized_params + "&" + next_param;

            iter.remove();
        }
        return serialized_params;
    }

    /**
     * Cancels the previous company search, then runs a GET on "registrations_search" for the term.
     * Returns (true, body) only when the call succeeded and handleResponse reports no error (-1);
     * expects a JSON object body.
     */
    public Pair<Boolean , JSONObject> lookupCompanyByTag(final MainActivity mainAct, String matchString) {
        Boolean fail = false;

        // lets cancel any existing search request for company lookup
        if (lastCompanyLookupRequest != null) {
            if (! lastCompanyLookupRequest.isCanceled())
                lastCompanyLookupRequest.cancel();
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("term", matchString);
        final Pair<Boolean, ?> ret = makeApiCall(HTTPMethod.GET, "registrations_search",
                params, false);
        // A failed network call returns (false, null) without showing anything; only
        // server-reported errors are shown to the user below.
        if ((boolean)ret.first) {
            final Pair<Integer, String> handleResp = handleResponse((JSONObject) ret.second);
            if (handleResp.first != -1) {
                // The error is shown on the UI thread and user interaction is re-enabled, since
                // this method runs off the main thread.
                mainAct.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainAct.showError(handleResp.second);
                        ApiInstance.userInteractionEnabled = true;
                    }
                });
            } else {
                return new Pair<Boolean , JSONObject>(true, (JSONObject) ret.second);
            }
        }
        return new Pair<>(fail, null );
    }



    /**
     * Cancels the previous search of the same kind for the two known paths, then runs a GET with
     * the term. Returns the item name with the body so a caller can match the result to its search
     * term, or (null, null) on any failure.
     */
    public Pair<String, JSONObject> searchEHRItem(final MainActivity mainAct, String itemName, String urlString) {
        // lets cancel any existing search request
        if ((urlString.equals("/ehr/allergy_search_v2")) && (lastAllergyLookupRequest != null)) {
            if (! lastAllergyLookupRequest.isCanceled())
                lastAllergyLookupRequest.cancel();
        } else if (urlString.equals("ehr/drug_search") && (lastMedicatonLookupRequest != null)) {
            if (! lastMedicatonLookupRequest.isCanceled())
                lastMedicatonLookupRequest.cancel();
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("term", itemName);
        final Pair<Boolean, ?> ret = makeApiCall(HTTPMethod.GET, urlString,
                params, false);
        if ((boolean)ret.first) {
            final Pair<Integer, String> handleResp = handleResponse((JSONObject) ret.second);
            if (handleResp.first != -1) {
                // Unlike lookupCompanyByTag, this does not reset
                // ApiInstance.userInteractionEnabled.
                mainAct.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainAct.showError(handleResp.second);
                    }
                });
            } else {
                return new Pair<>(itemName, (JSONObject) ret.second);
            }
        }
        return new Pair<>(null, null);
    }

    /**
     * Reads "error_code", then "response_code", then uses 0. Returns (-1, "") when no message
     * results, which callers treat as success, otherwise (code, message). Example: {"valid": true,
     * "registered": false} gives (1, "Member not registered"), and {"error_code": 42} gives (42,
     * "No Response").
     */
    public static Pair<Integer, String> handleResponse(JSONObject jsonResponse) {
        // Note: jsonResponse provided to this method should be valid JSONObject
        String errorMessage = "";
        int errorCode = 0;

        try {
            // getInt throws JSONException when the key is missing or not numeric, which moves on
            // to the fallback key.
            errorCode = jsonResponse.getInt("error_code");
        } catch (JSONException e) {
            try {
                errorCode = jsonResponse.getInt("response_code");
            } catch (Exception e1) {
                errorCode = 0;
            }
        }

        // process error_code first as in the error case we may or may not get back the other keys

        switch (errorCode) {
            // Application errors become code 9 unless the server sends its own code; with no
            // sdk_error_message the message stays empty and the result is (-1, "").
            case 100: // application error
                errorCode = 9;
                if (jsonResponse.has("sdk_error_code"))
                    errorCode = jsonResponse.optInt("sdk_error_code");

                if (jsonResponse.has("sdk_error_message"))
                    errorMessage = jsonResponse.optString("sdk_error_message");

                break;
            case 500: //internal error
                errorMessage = "Uncaught Exception - internal error.";
                break;
            // An explicit -1 yields no message, so it is reported as success.
            case -1:
                break;
            case 0:
                // Code 0 also covers a response with neither code key; it is an error only when
                // "valid" is false, giving (7, "Member Not Valid"), or valid but not registered.
                if (jsonResponse.has("valid") && (!jsonResponse.optBoolean("valid"))) {
                    errorMessage = "Member Not Valid";
                    errorCode = 7;
                } else if (jsonResponse.has("valid") && jsonResponse.optBoolean("valid") &&
                            jsonResponse.has("registered") && (!jsonResponse.optBoolean("registered"))) {

                    errorMessage = "Member not registered";
                    errorCode = 1;
                }
                break;
            case 1:
                errorMessage = "The authentication token passed is not valid.";
                break;
            case 2:
                errorMessage = "Some required fields were not passed.";
                try {
                    errorMessage = jsonResponse.getString("message");
                } catch (Exception e2) {
                }
                break;
            case 3:
                errorMessage = "Invalid username and/or password.";
                break;
            case 5:
                errorMessage = "Record not found.";
                break;

            case 4:
                errorMessage = "Can't Register Minor.";
                break;

            case 6:
                // Codes 6, 23 and 24 read the display phone from ApiInstance.activityHelper, so
                // that helper must be set.
                errorMessage = "Account Locked.\n\n Maximum login attempts exceeded. Your account has been locked for 30 minutes.\n\n If you need your account unlocked, please call " + ApiInstance.activityHelper.getDisplayPhone() + ".";
                break;

            case 7:
                errorMessage = "WARNING.\n\n Invalid username and/or password.You will have one more chance to log in before account is locked. \n\n If you have forgotten your password, use the Reset Password button.";
                break;
            case 20:
                errorMessage = "Access Denied.";
                break;

            case 21:
                errorMessage = "Login Expired.";
                break;

            case 22:
                // echo the server message back to the user when there is one
                errorMessage = "Not Eligible for Registration.";
                try {
                    errorMessage = jsonResponse.getString("message");
                } catch (Exception e3) {
                }
                break;
            case 23:
                errorMessage = "We were unable to process your registration. Please contact the Call Center at " + ApiInstance.activityHelper.getDisplayPhone() + ".";
                break;
            case 24:
                errorMessage = "We were unable to process your unregister request. Please contact the Call Center at " + ApiInstance.activityHelper.getDisplayPhone() + ".";
                break;
            case 25:
                errorMessage = "Action Failed.";
                break;
            default:
                errorMessage = "No Response";
                break;
        }

        // The code is returned only alongside a non-empty message; every empty message maps to -1.
        return new Pair<>(errorMessage.isEmpty() ? -1 : errorCode, errorMessage);
    }

    /**
     * Picks one scheme: JWT with refresh token saves as OAuth, JWT alone as JWT, a person id or
     * client id and token pair as basic auth; with none of these the existing auth state is left
     * as it is. SSO and auth data are handled on every call.
     */
    public void saveCredential(JSONObject auth_dic) {
        /* this function saves credentials so they can be used
        with different API calls throughout the app
         */
        if (auth_dic.has("jwt_token") && auth_dic.has("refresh_token"))
            saveCredentialWithOauth(auth_dic);
        else if (auth_dic.has("jwt_token"))
            saveCredentialWithJWT(auth_dic);
        else if ((auth_dic.has("person_id")) || (auth_dic.has("client_id") && auth_dic.has("client_token")))
            saveCredentialWithAuth(auth_dic);

        //save SSO credentials if we have one
        saveSSOCredentials(auth_dic);
        //auth data
        saveAuthData(auth_dic);
    }

    private void saveAuthData(JSONObject auth_dic) {
        // A response without "data" clears the in-memory value, while the stored copy is only
        // replaced when a new object arrives.
        authData = auth_dic.optJSONObject("data");
        if (authData != null) {
            ApiInstance.data.deleteAuthData();
            ApiInstance.data.saveAuthData(authData);
        }
    }

    private void saveSSOCredentials(JSONObject auth_dic) {
        // A response without "authentication_sso" clears the in-memory value, while the stored
        // copy is only replaced when a new object arrives.
        ssoAuthJson = auth_dic.optJSONObject("authentication_sso");
        if (ssoAuthJson != null) {
            ApiInstance.data.deleteSSOCredentials();
            ApiInstance.data.saveSSOCredentials(ssoAuthJson);
        }
    }

    /**
     * The JWT is kept as the OAuth access token, so it is sent as a Bearer token with the refresh
     * token in its own header; in SDK mode nothing is written to the database.
     */
    public void saveCredentialWithOauth(JSONObject auth_dic) {
        /* save oauth credentials*/
        deleteExistingCredentials();

        accessToken = auth_dic.optString("jwt_token");
        refreshToken = auth_dic.optString("refresh_token");

        OauthParams params = new OauthParams();
        params.accessToken = accessToken;
        params.refreshToken = refreshToken;
        if (! Misc.isSdk()) {
            ApiInstance.data.deleteAuthCredentials();
            params.save();
        }

    }

    /**
     * Clears the four auth fields and, outside SDK mode, the stored credentials; SSO and auth data
     * are kept.
     */
    public void deleteExistingCredentials() {
        jwt = null;
        this.accessToken = null;
        this.refreshToken = null;
        this.credentials = null;
        if (! Misc.isSdk())
            ApiInstance.data.deleteAuthCredentials();
    }

    /**
     * Only sets the in-memory jwt; nothing is written to the database by this method.
     */
    private void saveCredentialWithJWT(JSONObject auth_dic) {
        deleteExistingCredentials();
        jwt = new JWT(auth_dic);
    }

    /**
     * Client id and token replace the person id and authentication token when both are non-empty.
     * Example: {"person_id": "p", "client_id": "c1", "client_token": "t1"} gives basic auth for
     * c1:t1.
     */
    public void saveCredentialWithAuth(JSONObject auth) {
        deleteExistingCredentials();

        //extract client or person stuff
        String user = auth.optString("person_id");
        String password = auth.optString("authentication_token");
        String s = auth.optString("two_factor_token");

        String cId = auth.optString("client_id");
        String cToken = auth.optString("client_token");
        String cRefreshToken = auth.optString("client_refresh_token");

        if((!cId.isEmpty()) && (!cToken.isEmpty())) {
            user = cId;
            password = cToken;
        }

        List<HTTPCredential> credentialList = null;
        if (! Misc.isSdk())
            credentialList = new Select().from(HTTPCredential.class).execute();

        HTTPCredential credential;
        // Reuses the first stored row when one exists, otherwise creates a new one; in SDK mode no
        // query runs and a new, unsaved row is used.
        if ((credentialList == null) || (credentialList.size() == 0)) {
            credential = new HTTPCredential();
        } else
            credential = credentialList.get(0);

        credentials = Credentials.basic(user, password);
        // Only a client refresh token sets refreshToken here; the stored refreshToken is
        // overwritten even with "", which the constructor then ignores.
        if(!cRefreshToken.isEmpty()) {
            //indicate that user has client level refresh token
            refreshToken = cRefreshToken;
        }

        credential.user = user;
        credential.password = password;
        credential.refreshToken = cRefreshToken;

        // An empty two-factor token leaves any value already on a reused row as it was.
        if(!s.isEmpty()) {
            credential.twoFactorToken = s;
        }
        if (! Misc.isSdk())
            credential.save();
    }

    /**
     * Returns the configured client with its timeouts and any pinning, not a fresh OkHttpClient.
     */
    public OkHttpClient getClient() {
        return client;
    }

    /**
     * Replaces only the last occurrence of find. Example: replaceLast("png", "jpg", "a.png.png")
     * returns "a.png.jpg"; without a match the input is returned unchanged.
     */
    static public String replaceLast(String find, String replace, String string) {
        int lastIndex = string.lastIndexOf(find);

        if (lastIndex == -1) {
            return string;
        }

        String beginString = string.substring(0, lastIndex);
        String endString = string.substring(lastIndex + find.length());

        return beginString + replace + endString;
    }
}
