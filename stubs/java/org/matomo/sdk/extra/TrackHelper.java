/*
 * Part of the stand-in for the Matomo analytics SDK (see org.matomo.sdk.Matomo): collects custom
 * dimensions on the helper, then a screen view or an event that takes them to a tracker.
 */
package org.matomo.sdk.extra;

import org.matomo.sdk.Tracker;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrackHelper {
    private final Map<String, String> params = new LinkedHashMap<>();

    private TrackHelper() {}

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public TrackHelper dimension(int id, String value) {
        params.put("dimension" + id, value);
        return this;
    }

    public Screen screen(String path) {
        return new Screen(path);
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder(category, action);
    }

    public class Screen {
        private final String path;

        Screen(String path) {
            this.path = path;
        }

        public void with(Tracker tracker) {
            Map<String, String> request = new LinkedHashMap<>(params);
            request.put("action_name", path);
            tracker.track(request);
        }
    }

    public class EventBuilder {
        private final Map<String, String> request = new LinkedHashMap<>();

        EventBuilder(String category, String action) {
            request.put("e_c", category);
            request.put("e_a", action);
        }

        public EventBuilder name(String name) {
            request.put("e_n", name);
            return this;
        }

        public void with(Tracker tracker) {
            Map<String, String> all = new LinkedHashMap<>(params);
            all.putAll(request);
            tracker.track(all);
        }
    }
}
