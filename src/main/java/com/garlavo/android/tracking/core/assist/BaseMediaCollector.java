package com.garlavo.android.tracking.core.assist;

import com.garlavo.android.tracking.core.CONST;
import com.garlavo.android.tracking.core.NLPlayerInfoProvider;
import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;
import com.garlavo.android.tracking.core.param.media.NLTrackingMediaParams;
import com.garlavo.android.tracking.core.tracker.NLCollectorExecutor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Collects the events of a player's media session and hands each, with the data collected for it,
 * to the executors of the trackers. A player gets one from
 * {@code NLTracking.getMediaAnalytics(...)} and reports to it from the session start to its end.
 */
public class BaseMediaCollector {

    private final NLTrackingMediaParams mParams;

    /**
     * Each executor with the values it asked to have in its data.
     */
    private final Map<NLCollectorExecutor, Map<String, Object>> mExecutors = new LinkedHashMap<NLCollectorExecutor, Map<String, Object>>();

    private NLPlayerInfoProvider mProvider;

    public BaseMediaCollector(NLTrackingMediaParams params, List<NLCollectorExecutor> executors) {
        mParams = params;
        for (NLCollectorExecutor executor : executors) {
            mExecutors.put(executor, executor.setMediaCollector(this));
        }
    }

    /**
     * The player opens the media.
     */
    public void onSessionStart(NLPlayerInfoProvider provider) {
        mProvider = provider;
        for (NLCollectorExecutor executor : mExecutors.keySet()) {
            executor.trackSessionStart(mParams, provider, collect(executor, null));
        }
    }

    /**
     * @param streamType   {@link CONST#STREAM_TYPE_VOD} or {@link CONST#STREAM_TYPE_LIVE}
     * @param streamLength the duration in milliseconds
     */
    public void onPrepared(String streamType, long streamLength) {
        for (NLCollectorExecutor executor : mExecutors.keySet()) {
            final Map<String, Object> data = collect(executor, "PLAY");
            data.put(CONST.Key.streamType, streamType);
            data.put(CONST.Key._streamLength, String.valueOf(streamLength));
            executor.trackPrepared(streamType, streamLength, data);
        }
    }

    public void onCompletion() {
        for (NLCollectorExecutor executor : mExecutors.keySet()) {
            executor.trackComplete(collect(executor, "STOP"));
        }
    }

    /**
     * @param error the player's error as "code|message"
     */
    public void onError(CharSequence error) {
        final String action = String.valueOf(error);
        for (NLCollectorExecutor executor : mExecutors.keySet()) {
            final Map<String, Object> data = collect(executor, "ERROR");
            data.putAll(parseErrorMsg(action));
            executor.trackError("VIDEO", action, data);
        }
    }

    /**
     * A player event such as a pause, described by the params.
     */
    public void onMediaEvent(NLTrackingBasicParams params) {
        for (NLCollectorExecutor executor : mExecutors.keySet()) {
            executor.trackMediaEvent(params, collect(executor, null));
        }
    }

    /**
     * The player closes the media.
     */
    public void onSessionEnd() {
        for (NLCollectorExecutor executor : mExecutors.keySet()) {
            executor.trackSessionEnd(collect(executor, "STOP"));
        }
    }

    /**
     * The form params posted with a media event: the bytes the player received in the session.
     */
    public Map<String, String> getCNDBytes() {
        final Map<String, String> bytes = new HashMap<String, String>();
        bytes.put(CONST.Key._bytesLoaded, String.valueOf(mProvider.getBytesLoaded()));
        return bytes;
    }

    /**
     * Splits "code|message" into errorCode and errorMsg; without a separator it is all code.
     */
    public static Map<String, String> parseErrorMsg(String action) {
        final Map<String, String> fields = new HashMap<String, String>();
        final String[] parts = action.split(Pattern.quote(CONST.SEPERATOR_DATA), 2);
        fields.put(CONST.Key.errorCode, parts[0]);
        if (parts.length > 1) {
            fields.put(CONST.Key.errorMsg, parts[1]);
        }
        return fields;
    }

    private Map<String, Object> collect(NLCollectorExecutor executor, String mediaAction) {
        final Map<String, Object> data = new HashMap<String, Object>(mExecutors.get(executor));
        data.putAll(mParams.toMap());
        data.put(CONST.Key._trackType, "VIDEO");
        data.put(CONST.Key._mediaAction, mediaAction);
        if (null != mProvider) {
            data.put(CONST.Key.player, mProvider.getPlayerName());
            data.put(CONST.Key._playTime, String.valueOf(mProvider.getCurrentPosition()));
        }
        return data;
    }
}
