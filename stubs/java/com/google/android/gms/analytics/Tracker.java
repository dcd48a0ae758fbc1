// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics; served only as an AAR,
// and its servers are not rebuilt). One tracker per tracking id: it keeps its values (set, setScreenName)
// and writes each hit, with them, to the log (tag Tracker).
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public Tracker(String trackingId) {
        values.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new LinkedHashMap<String, String>(values);
        all.putAll(hit);
        Log.i(TAG, "hit " + all);
    }
}
