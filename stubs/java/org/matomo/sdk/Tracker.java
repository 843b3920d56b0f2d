/*
 * Part of the stand-in for the Matomo analytics SDK (see Matomo): queues tracking requests and, on
 * dispatch(), POSTs them on a background thread as {"requests":["?idsite=..&rec=1&..", ...]}.
 * Requests that fail to send stay queued for the next dispatch.
 */
package org.matomo.sdk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Tracker {
    private final URL apiUrl;
    private final int siteId;
    private final String userId;
    private final List<String> queue = new ArrayList<>();

    Tracker(URL apiUrl, int siteId, Matomo matomo) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
        String id = matomo.prefs.getString("tracker.userid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            matomo.prefs.edit().putString("tracker.userid", id).apply();
        }
        userId = id;
    }

    /** A random id, kept for the app's lifetime on this device. */
    public String getUserId() {
        return userId;
    }

    /** Queues one request with the given parameters, the site, the user and a visitor id from it. */
    public void track(Map<String, String> params) {
        StringBuilder query = new StringBuilder("?idsite=").append(siteId).append("&rec=1&apiv=1");
        query.append("&uid=").append(encode(userId));
        query.append("&_id=").append(userId.replace("-", "").substring(0, 16));
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.append('&').append(param.getKey()).append('=').append(encode(param.getValue()));
        }
        synchronized (queue) {
            queue.add(query.toString());
        }
    }

    public void dispatch() {
        final List<String> requests;
        synchronized (queue) {
            if (queue.isEmpty()) return;
            requests = new ArrayList<>(queue);
            queue.clear();
        }
        new Thread(() -> {
            boolean sent = false;
            try {
                byte[] body = new JSONObject().put("requests", new JSONArray(requests)).toString()
                        .getBytes(StandardCharsets.UTF_8);
                HttpURLConnection connection = (HttpURLConnection) apiUrl.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                sent = connection.getResponseCode() / 100 == 2;
                connection.disconnect();
            } catch (Exception ignored) {
            }
            if (!sent) {
                synchronized (queue) {
                    queue.addAll(0, requests);
                }
            }
        }, "matomo-dispatch").start();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
