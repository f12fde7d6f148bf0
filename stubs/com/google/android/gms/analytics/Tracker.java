// Stand-in for a Google Analytics tracker (com.google.android.gms.analytics): send() keeps a copy
// of each hit with the fields in force (screen name "&cd", app name "&an", "&aip") and sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final Map<String, String> fields = new HashMap<String, String>();
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private boolean advertisingIdCollection;

    Tracker() {
    }

    public void setAppName(String appName) {
        set("&an", appName);
    }

    public void setAnonymizeIp(boolean anonymize) {
        set("&aip", anonymize ? "1" : null);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit;
        synchronized (this) {
            hit = new HashMap<String, String>(fields);
        }
        hit.putAll(params);
        synchronized (hits) {
            hits.add(hit);
        }
    }

    // The hits sent so far, oldest first.
    public List<Map<String, String>> getHits() {
        synchronized (hits) {
            return Collections.unmodifiableList(new ArrayList<Map<String, String>>(hits));
        }
    }

    private synchronized void set(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }
}
