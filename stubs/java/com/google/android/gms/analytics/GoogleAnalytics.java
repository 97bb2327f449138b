/*
 * Stand-in for Google Play Services' com.google.android.gms.analytics.GoogleAnalytics (analytics
 * service SDK, not served by any registry): hands out trackers; nothing is sent to the service.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker for the property id (e.g. "UA-00000000-1"). */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
