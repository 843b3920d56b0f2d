/* Part of the stand-in for the Matomo analytics SDK (see Matomo): builds a tracker for a URL and site. */
package org.matomo.sdk;

import java.net.MalformedURLException;
import java.net.URL;

public class TrackerBuilder {
    private final URL apiUrl;
    private final int siteId;

    /** Throws for a malformed URL. The tracker name is not sent. */
    public TrackerBuilder(String apiUrl, int siteId, String trackerName) throws MalformedURLException {
        this.apiUrl = new URL(apiUrl);
        this.siteId = siteId;
    }

    public Tracker build(Matomo matomo) {
        return new Tracker(apiUrl, siteId, matomo);
    }
}
