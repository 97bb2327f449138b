/*
 * Stand-in for Google Play Services' com.google.android.gms.analytics.Tracker (analytics service
 * SDK, not served by any registry). It records each hit it is sent, with the tracker's own
 * parameters merged in, instead of sending it to the service.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GAv4";

    private final Map<String, String> params = new HashMap<>();
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    /** The screen name goes with every later hit. */
    public void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<>(params);
        merged.putAll(hit);
        sentHits.add(merged);
        Log.v(TAG, "hit " + merged);
    }

    /** Stand-in only: the hits recorded so far, oldest first. */
    public synchronized List<Map<String, String>> getSentHits() {
        return Collections.unmodifiableList(new ArrayList<>(sentHits));
    }
}
