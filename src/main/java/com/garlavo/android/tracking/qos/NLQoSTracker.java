/*
 * Sends QoS data to the configured server through the request building and dispatching of
 * NLTracker. track() adds the process-wide session id from QoSUtil to each event, and each media
 * session gets a new QoSMediaExecutor. A heartbeat runnable on the main looper re-posts itself
 * every interval. The builder's siteID and productID, then the global params, then the event data
 * form each request's query, with later values winning. The Config the Builder fills is read on
 * every request, so its values are looked up at send time.
 */
package com.garlavo.android.tracking.qos;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garlavo.android.tracking.core.CONST;
import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;
import com.garlavo.android.tracking.core.tracker.JSRequest;
import com.garlavo.android.tracking.core.tracker.NLCollectorExecutor;
import com.garlavo.android.tracking.core.tracker.NLTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends QoS events to the QoS server: page events, the events of every media session (through a
 * {@link QoSMediaExecutor}) and an app heartbeat at the configured interval. Every request carries
 * the site and product ids.
 */
public class NLQoSTracker extends NLTracker {

    public static final String ID = "nl.lib.tracker.qos";

    private final Config mConfig;

    /**
     * The number of media messages sent; a media message carries the next number as its _msgID.
     */
    int mMediaMsgID = 0;

    private NLQoSTracker(Context context, Config config) {
        super(context);
        mConfig = config;
        // The first heartbeat goes out one interval after construction, not at once; each run then
        // re-posts itself with the interval read again from mConfig.
        if (config.appHBInterval > 0) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Map<String, Object> heartbeat = new HashMap<String, Object>();
                    heartbeat.put(CONST.Key._trackType, "APP");
                    heartbeat.put(CONST.Key._trackAction, "HEARTBEAT");
                    // Seconds by integer division: 30000 ms gives "30", and 1500 ms gives "1".
                    heartbeat.put(CONST.Key._heartbeatValue, String.valueOf(mConfig.appHBInterval / 1000));
                    heartbeat.put(CONST.Key._sessionID, QoSUtil.getSessionID(mAppContext, false));
                    dispatchJSTrack(heartbeat);
                    handler.postDelayed(this, mConfig.appHBInterval);
                }
            }, config.appHBInterval);
        }
    }

    @Override
    public String getId() {
        return ID;
    }

    public Config getConfig() {
        return mConfig;
    }

    @Override
    public void track(NLTrackingBasicParams params) {
        final Map<String, Object> data = params.toMap();
        // Overwrites any session id the params already carry; false keeps the current id instead
        // of starting a new one.
        data.put(CONST.Key._sessionID, QoSUtil.getSessionID(mAppContext, false));
        dispatchJSTrack(data);
    }

    @Override
    public NLCollectorExecutor newCollectorExecutor() {
        return new QoSMediaExecutor(this);
    }

    @Override
    protected String getServerUrl() {
        return mConfig.serverUrl;
    }

    @Override
    protected Map<String, Object> getTrackingBasicParams() {
        // A copy, so the putAll calls of newJSTrack leave the configured values untouched.
        return mConfig.getTrackingBasicParams();
    }

    @Override
    public synchronized JSRequest newJSTrackMedia(Map<String, Object> data) {
        // Synchronized so that concurrent media requests from several sessions each add exactly
        // one to the count.
        mMediaMsgID++;
        return super.newJSTrackMedia(data);
    }

    /**
     * The settings the builder gave.
     */
    public static class Config {
        private String serverUrl;
        private long appHBInterval;
        private final Map<String, Object> basicParams = new HashMap<String, Object>();

        /**
         * @return a copy of the values every request carries (siteID, productID)
         */
        public Map<String, Object> getTrackingBasicParams() {
            return new HashMap<String, Object>(basicParams);
        }
    }

    public static class Builder {
        private final Context mContext;
        private final Config mConfig = new Config();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setServerUrl(String serverUrl) {
            mConfig.serverUrl = serverUrl;
            return this;
        }

        /**
         * @param interval the heartbeat interval in milliseconds; 0 or less sends none
         */
        public Builder setAppHBInterval(long interval) {
            mConfig.appHBInterval = interval;
            return this;
        }

        public Builder setSiteId(String siteId) {
            mConfig.basicParams.put(CONST.Key.siteID, siteId);
            return this;
        }

        public Builder setProductId(String productId) {
            mConfig.basicParams.put(CONST.Key.productID, productId);
            return this;
        }

        /**
         * The tracker keeps this builder's Config object, so setters called on the builder after
         * build() change the built tracker's settings.
         */
        public NLQoSTracker build() {
            return new NLQoSTracker(mContext, mConfig);
        }
    }
}
