/*
 * Stand-in for the analytics service's tracker (see Analytics): its own parameters are merged
 * into each hit it sends.
 */
package analytics;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final Analytics analytics;
    private final Map<String, String> params = new TreeMap<>();

    Tracker(Analytics analytics, String trackingId) {
        this.analytics = analytics;
        params.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        params.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> merged = new TreeMap<>(params);
        merged.putAll(hit);
        analytics.dispatch(merged);
    }
}
