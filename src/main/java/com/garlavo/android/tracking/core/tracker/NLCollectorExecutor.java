package com.garlavo.android.tracking.core.tracker;

import com.garlavo.android.tracking.core.NLPlayerInfoProvider;
import com.garlavo.android.tracking.core.assist.BaseMediaCollector;
import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;
import com.garlavo.android.tracking.core.param.media.NLTrackingMediaParams;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the events of one media session, as the collector hands them over with their collected
 * data, into its tracker's requests. The track methods here do nothing; a tracker's executor
 * overrides those it sends.
 */
public abstract class NLCollectorExecutor {

    protected final NLTracker mTracker;

    /**
     * The collector of the session; null until {@link #setMediaCollector} is called.
     */
    protected BaseMediaCollector mCollector;

    protected NLCollectorExecutor(NLTracker tracker) {
        mTracker = tracker;
    }

    /**
     * @return values the collector adds to the data of every event it hands to this executor
     */
    public Map<String, Object> setMediaCollector(BaseMediaCollector collector) {
        mCollector = collector;
        return new HashMap<String, Object>();
    }

    public void trackSessionStart(NLTrackingMediaParams params, NLPlayerInfoProvider provider, Map<String, Object> collectData) {
    }

    /**
     * @param streamType   "1" for on demand, "0" for live
     * @param streamLength the duration in milliseconds
     */
    public void trackPrepared(String streamType, long streamLength, Map<String, Object> collectData) {
    }

    public void trackComplete(Map<String, Object> livedata) {
    }

    /**
     * @param action the error as "code|message"; livedata holds it parsed (errorCode, errorMsg).
     */
    public void trackError(String category, String action, Map<String, Object> livedata) {
    }

    /**
     * @param action the warning as "code|message"
     */
    public void trackWarning(String action, Map<String, Object> livedata) {
    }

    public void trackSessionEnd(Map<String, Object> drainCollectData) {
    }

    public void trackMediaEvent(NLTrackingBasicParams params, Map<String, Object> collectData) {
    }

    /**
     * Sends one media event to the tracker.
     */
    protected abstract void trackMediaByJS(Map<String, Object> collectData);

    /**
     * Data is sent only within a session: there must be data and a collector.
     */
    protected boolean checkCollectData(Map<String, Object> collectData) {
        return null != collectData && null != mCollector;
    }
}
