/*
 * Sets up the app's tracking library once with a QoS tracker and a Google Analytics tracker, both
 * configured from ConfigManager values, and exposes the user's account state to tracking. A user
 * counts as MVPD when the API client holds an OAuth result; for the global params, the stored
 * logout flag must also be false.
 */
package com.garlavo.android.sporttv.application.manager;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;
import com.garlavo.android.sporttv.application.CustomData;
import com.garlavo.android.tracking.core.NLTracking;
import com.garlavo.android.tracking.core.param.NLTrackingGlobalParams;
import com.garlavo.android.tracking.ga.NLGATracker;
import com.garlavo.android.tracking.qos.NLQoSTracker;
import com.garlavo.common.util.ParseUtil;
import com.garlavo.framework.application.config.ConfigManager;

public class TrackingManager {
    private static TrackingManager sInstance;
    private static Context context;

    public static void createInstance(Context contextTemp) {
        // The context is replaced on every call, but the trackers are built only on the first.
        context = contextTemp;
        if (sInstance == null) {
            sInstance = new TrackingManager();
            initTracker();
        }
    }

    private String userType = "anonymous";

    public static TrackingManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Please create an instance first.");
        }
        return sInstance;
    }

    public String getUserType() {
        // Recomputed on each call: "mvpd" when the API client holds an OAuth result, otherwise
        // "anonymous".
        userType = "anonymous";
        if (SportTVAPIManager.getInstance().getOauthRes() != null) {
            userType = "mvpd";
        }
        return userType;
    }

    private static void initTracker() {
        boolean isDebugMode = ParseUtil.parseBoolean(ConfigManager.getValue("qosEnable"));
        NLTracking nlTracking = NLTracking.getInstance();
        nlTracking.setDebugMode(isDebugMode);

        // Create a QoS tracker
        NLQoSTracker.Builder qosTrackerBuilder = new NLQoSTracker.Builder(context);
        // The heartbeat config value is multiplied by 1000, so "30" becomes 30000; a missing or
        // non-numeric value makes Long.parseLong throw and aborts setup.
        qosTrackerBuilder
                .setServerUrl(ConfigManager.getValue("qosServer"))
                .setAppHBInterval(Long.parseLong(ConfigManager.getValue("qosPeriodTime")) * 1000)
                .setSiteId(ConfigManager.getValue("qosSiteID"))
                .setProductId(ConfigManager.getValue("qosProductID"));
        nlTracking.addTracker(qosTrackerBuilder.build());

        // Create a Google Analytics tracker
        NLGATracker.Builder gaTrackerBuilder = new NLGATracker.Builder(context);
        gaTrackerBuilder.setGaa(ConfigManager.getValue("gaa"));
        nlTracking.addTracker(gaTrackerBuilder.build());
    }

    public Tracker getGoogleTracker() {
        NLTracking nlTracking = NLTracking.getInstance();
        // Looked up by the GA tracker's id; returns null when no such tracker was added.
        NLGATracker nLGATracker = (NLGATracker) nlTracking.getTracker("nl.lib.tracker.ga");
        Tracker tracker = null;
        if (nLGATracker != null) {
            tracker = nLGATracker.getGoogleTracker();
        }
        return tracker;
    }

    public void updateNLTrackingAccountInfo() {
        NLTrackingGlobalParams params = NLTracking.getInstance().getGlobalParams();

        // isMVPD is true only when the stored logout flag is false and an OAuth result exists.
        if (!CustomData.getCurrentInstance().logout() && SportTVAPIManager.getInstance().getOauthRes() != null) {
            params.put("isMVPD", true);
        } else {
            params.put("isMVPD", false);
        }
    }
}
