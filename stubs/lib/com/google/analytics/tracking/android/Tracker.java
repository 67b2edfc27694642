/*
 * Plain stand-in for Google Analytics v3 (an analytics service, not rebuilt here): it lets the
 * app's tracking calls run and keeps the hits in memory; nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final Map<String, String> fields = new HashMap<String, String>();
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(fields);
        hit.putAll(params);
        hits.add(hit);
    }

    public List<Map<String, String>> getHits() {
        return hits;
    }
}
