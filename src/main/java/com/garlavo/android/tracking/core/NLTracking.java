package com.garlavo.android.tracking.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import com.garlavo.android.tracking.core.assist.BaseMediaCollector;
import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;
import com.garlavo.android.tracking.core.param.NLTrackingGlobalParams;
import com.garlavo.android.tracking.core.param.event.NLTrackingPageParams;
import com.garlavo.android.tracking.core.param.media.NLTrackingMediaParams;
import com.garlavo.android.tracking.core.tracker.NLCollectorExecutor;
import com.garlavo.android.tracking.core.tracker.NLTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tracking hub: holds the trackers and the global params, hands every event to every tracker
 * and gives players the collector of a media session. Usable before {@link #init}: without
 * trackers, events go nowhere.
 */
public class NLTracking {

    private static final String TAG = "NLTracking";

    /**
     * Video errors whose severity is above this level are not tracked. Errors default to 1
     * (before playback) and 2 (during playback) and are tracked; warnings default to 3 and are not.
     */
    private static final int VIDEO_ERROR_TRACK_LEVEL = 2;

    private static NLTracking sInstance;

    private final List<NLTracker> mTrackers = new CopyOnWriteArrayList<NLTracker>();
    private final NLTrackingGlobalParams mGlobalParams = new NLTrackingGlobalParams();
    private final Map<String, Integer> mVideoErrorSeverities = new HashMap<String, Integer>();
    private final Map<String, Long> mPageStartTimes = new HashMap<String, Long>();
    private volatile boolean mDebugMode;

    private NLTracking() {
    }

    /**
     * Puts the application's name and version into the global params.
     *
     * @param context              a context of the application
     * @param videoErrorSeverities severities of video error codes, or null to keep the defaults
     */
    public static synchronized void init(Context context, Map<String, Integer> videoErrorSeverities) {
        final NLTracking tracking = getInstance();
        tracking.mGlobalParams.put(CONST.Key._appName, context.getPackageName());
        try {
            tracking.mGlobalParams.put(CONST.Key.appVersion, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // the own package is always found.
        }
        if (null != videoErrorSeverities) {
            synchronized (tracking.mVideoErrorSeverities) {
                tracking.mVideoErrorSeverities.putAll(videoErrorSeverities);
            }
        }
    }

    public static synchronized NLTracking getInstance() {
        if (null == sInstance) {
            sInstance = new NLTracking();
        }
        return sInstance;
    }

    /**
     * In debug mode every event and request is logged.
     */
    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    public boolean isDebugMode() {
        return mDebugMode;
    }

    /**
     * Adds the tracker; it replaces a tracker with the same id.
     */
    public void addTracker(NLTracker tracker) {
        for (NLTracker old : mTrackers) {
            if (old.getId().equals(tracker.getId())) {
                mTrackers.remove(old);
            }
        }
        mTrackers.add(tracker);
    }

    /**
     * @return the tracker with the id, or null
     */
    public NLTracker getTracker(String id) {
        for (NLTracker tracker : mTrackers) {
            if (tracker.getId().equals(id)) {
                return tracker;
            }
        }
        return null;
    }

    /**
     * The values sent with every event; put into them to change what is sent.
     */
    public NLTrackingGlobalParams getGlobalParams() {
        return mGlobalParams;
    }

    /**
     * Hands the event to every tracker. A page STOP gets the seconds since the START of the same
     * page as _pageViewDuration.
     */
    public void track(NLTrackingBasicParams params) {
        if (params instanceof NLTrackingPageParams) {
            final NLTrackingPageParams page = (NLTrackingPageParams) params;
            final long now = SystemClock.elapsedRealtime();
            synchronized (mPageStartTimes) {
                if (NLTrackingPageParams.ACTION_START.equals(page.getAction())) {
                    mPageStartTimes.put(page.getPageName(), now);
                } else if (NLTrackingPageParams.ACTION_STOP.equals(page.getAction())) {
                    final Long start = mPageStartTimes.remove(page.getPageName());
                    if (null != start) {
                        page.put(CONST.Key._pageViewDuration, String.valueOf((now - start) / 1000));
                    }
                }
            }
        }
        if (mDebugMode) {
            Log.d(TAG, "track " + params.toMap());
        }
        for (NLTracker tracker : mTrackers) {
            tracker.track(params);
        }
    }

    /**
     * @return the collector a player reports one media session to; it feeds the media executor of
     * every tracker that has one.
     */
    public BaseMediaCollector getMediaAnalytics(NLTrackingMediaParams params) {
        final List<NLCollectorExecutor> executors = new ArrayList<NLCollectorExecutor>();
        for (NLTracker tracker : mTrackers) {
            final NLCollectorExecutor executor = tracker.newCollectorExecutor();
            if (null != executor) {
                executors.add(executor);
            }
        }
        return new BaseMediaCollector(params, executors);
    }

    /**
     * @return the severity set for the video error code at init, or the default
     */
    public int getVideoErrorSeverity(String errCode, int defaultSeverity) {
        synchronized (mVideoErrorSeverities) {
            final Integer severity = mVideoErrorSeverities.get(errCode);
            return null != severity ? severity : defaultSeverity;
        }
    }

    /**
     * @return whether a video error of the severity is tracked
     */
    public boolean checkVideoErrorTrackLevel(int severity) {
        return severity <= VIDEO_ERROR_TRACK_LEVEL;
    }
}
