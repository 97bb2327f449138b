/*
 * Sends page events to Google Analytics. track() ignores every params type except
 * NLTrackingPageParams and every action except START. For a page start it sets the page name as
 * the screen name on the GA tracker built from the given property id, then sends a screen-view
 * hit.
 */
package com.garlavo.android.tracking.ga;

import android.content.Context;

import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;
import com.garlavo.android.tracking.core.param.event.NLTrackingPageParams;
import com.garlavo.android.tracking.core.tracker.NLTracker;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends page views to Google Analytics: each page START becomes a screen view of that page.
 */
public class NLGATracker extends NLTracker {

    public static final String ID = "nl.lib.tracker.ga";

    private final Tracker mTracker;

    /**
     * The GA tracker comes from the GoogleAnalytics singleton of the application context, and each
     * NLGATracker instance gets its own.
     */
    private NLGATracker(Context context, String gaa) {
        super(context);
        mTracker = GoogleAnalytics.getInstance(mAppContext).newTracker(gaa);
    }

    @Override
    public String getId() {
        return ID;
    }

    public Tracker getGoogleTracker() {
        return mTracker;
    }

    @Override
    public void track(NLTrackingBasicParams params) {
        if (params instanceof NLTrackingPageParams) {
            final NLTrackingPageParams page = (NLTrackingPageParams) params;
            if (NLTrackingPageParams.ACTION_START.equals(page.getAction())) {
                // The screen name stays set on the GA tracker, so later hits sent through
                // getGoogleTracker() carry it too.
                mTracker.setScreenName(page.getPageName());
                final Map<String, String> hit = new HashMap<String, String>();
                // "&t" is the hit-type field of the hit map; the screen name is not in the map and
                // comes from the tracker.
                hit.put("&t", "screenview");
                mTracker.send(hit);
            }
        }
    }

    public static class Builder {
        private final Context mContext;
        private String mGaa;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * @param gaa the Google Analytics property id, e.g. "UA-00000000-1"
         */
        public Builder setGaa(String gaa) {
            mGaa = gaa;
            return this;
        }

        public NLGATracker build() {
            return new NLGATracker(mContext, mGaa);
        }
    }
}
