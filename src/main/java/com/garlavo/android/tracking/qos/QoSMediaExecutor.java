/*
 * Turns media-collector callbacks into QoS tracking requests. Each override first passes the
 * callback to the base executor, then copies or enriches the collected data and sends it through
 * trackMediaByJS, which adds a session ID and message ID and posts the collector's bytes. A
 * session start instead dispatches a VIDEO START event and a METADATA event directly. Two flags
 * carry state between calls. mPrepared changes how later errors are coded and rated, and
 * mHasTrackStopEvent stops repeat completion and session-end sends until the next start or prepare
 * clears it.
 */
package com.garlavo.android.tracking.qos;

import android.content.Context;

import com.garlavo.android.tracking.core.NLPlayerInfoProvider;
import com.garlavo.android.tracking.core.NLTracking;
import com.garlavo.android.tracking.core.assist.BaseMediaCollector;
import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;
import com.garlavo.android.tracking.core.param.media.NLTrackingMediaParams;
import com.garlavo.android.tracking.core.tracker.JSRequest;
import com.garlavo.android.tracking.core.tracker.NLCollectorExecutor;

import java.util.HashMap;
import java.util.Map;

class QoSMediaExecutor extends NLCollectorExecutor {

    /**
     * Kept as the concrete QoS tracker because trackMediaByJS reads its mMediaMsgID counter.
     */
    private final NLQoSTracker mQoSTracker;

    private final Context mApplicationContext;

    private Map<String, Object> mQoSConfigParams;

    private boolean mHasTrackStopEvent = false;
    /**
     * Set by trackPrepared and not cleared here, so every later error uses the post-prepare code
     * and severity.
     */
    private boolean mPrepared = false;

    QoSMediaExecutor(NLQoSTracker qosTracker) {
        super(qosTracker);
        mQoSTracker = qosTracker;
        mApplicationContext = mQoSTracker.getAppContext();
        mQoSConfigParams = mQoSTracker.getConfig().getTrackingBasicParams();
    }

    @Override
    public Map<String, Object> setMediaCollector(BaseMediaCollector collector) {
        super.setMediaCollector(collector);
        return mQoSConfigParams;
    }

    @Override
    public void trackSessionStart(NLTrackingMediaParams params, NLPlayerInfoProvider provider, Map<String, Object> collectData) {
        super.trackSessionStart(params, provider, collectData);
        mHasTrackStopEvent = false;
        HashMap<String, Object> sessionData = new HashMap<String, Object>(collectData);

        trackVideoStart(sessionData);
        trackVideoMetadata(sessionData);
    }

    @Override
    public void trackPrepared(String streamType, long streamLength, Map<String, Object> collectData) {
        super.trackPrepared(streamType, streamLength, collectData);
        mHasTrackStopEvent = false;
        // Copied because trackMediaByJS writes _sessionID and _msgID into the map it receives,
        // which leaves the caller's map unchanged.
        HashMap<String, Object> sessionData = new HashMap<String, Object>(collectData);
        trackMediaByJS(sessionData);
        mPrepared = true;
    }

    @Override
    public void trackComplete(Map<String, Object> livedata) {
        super.trackComplete(livedata);
        if (!mHasTrackStopEvent) {
            mHasTrackStopEvent = true;
            HashMap<String, Object> sessionData = new HashMap<String, Object>(livedata);
            trackMediaByJS(sessionData);
        }
    }

    @Override
    public void trackError(String category, String action, Map<String, Object> livedata) {
        super.trackError(category, action, livedata);

        try {
            // A missing errorCode becomes the string "null" here, which fails to parse, so the
            // catch below logs it and nothing is tracked.
            int orgErrCode = Integer.parseInt(String.valueOf(livedata.get("errorCode")));
            // errors after preparing use a shifted error code.
            if (mPrepared) {
                // Example: code 3 stays "3" with lookup level 1 before prepare, and becomes "23"
                // with level 2 after it.
                orgErrCode += 20;
            }
            String errCode = String.valueOf(orgErrCode);
            // The caller's map is changed in place: errorCode is replaced by its string form, and
            // errorSeverity is added below.
            livedata.put("errorCode", errCode);
            // resign new severity to qos video error.
            int errSeverity = NLTracking.getInstance().getVideoErrorSeverity(errCode, mPrepared ? 2 : 1);
            livedata.put("errorSeverity", String.valueOf(errSeverity));
            // check should track level.
            if (NLTracking.getInstance().checkVideoErrorTrackLevel(errSeverity)) {
                // Sent only when the severity passes the track-level check; otherwise the error is
                // dropped.
                trackMediaByJS(livedata);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void trackWarning(String action, Map<String, Object> livedata) {
        super.trackWarning(action, livedata);

        livedata.put("_mediaAction", "ERROR");

        // Fields parsed from the action string overwrite keys of the same name, including a
        // possible errorCode.
        livedata.putAll(BaseMediaCollector.parseErrorMsg(action));
        // Unlike trackError, there is no numeric parse or shift here, and an absent code becomes
        // "null" with lookup level 3.
        String errCode = String.valueOf(livedata.get("errorCode"));
        // resign new severity to qos video error.
        int errSeverity = NLTracking.getInstance().getVideoErrorSeverity(errCode, 3);
        livedata.put("errorSeverity", String.valueOf(errSeverity));
        // check track
        if (NLTracking.getInstance().checkVideoErrorTrackLevel(errSeverity)) {
            trackMediaByJS(livedata);
        }
    }

    @Override
    public void trackSessionEnd(Map<String, Object> drainCollectData) {
        super.trackSessionEnd(drainCollectData);

        // Skipped when trackComplete has already sent the stop event since the last start or
        // prepare.
        if (!mHasTrackStopEvent) {
            trackMediaByJS(drainCollectData);
        }
    }

    @Override
    public void trackMediaEvent(NLTrackingBasicParams params, Map<String, Object> collectData) {
        super.trackMediaEvent(params, collectData);
        // Param values overwrite collected values under the same key, and they are written into
        // the caller's map.
        collectData.putAll(params.toMap());
        trackMediaByJS(collectData);
    }

    private void trackVideoStart(HashMap<String, Object> collectData) {
        if (checkCollectData(collectData)) {
            // show first event.
            NLTrackingBasicParams startParam = new NLTrackingBasicParams();
            startParam.putAll(collectData);
            startParam.put("_sessionID", QoSUtil.getSessionID(mApplicationContext, false));
            startParam.put("_trackType", "VIDEO");
            startParam.put("_trackCategory", null);
            startParam.put("_trackAction", "START");
            startParam.put("_mediaAction", null);
            // Sent through dispatchJSTrack directly, so the event carries a session ID but no
            // _msgID and no post body.
            mTracker.dispatchJSTrack(startParam.toMap());
        }
    }

    private void trackVideoMetadata(HashMap<String, Object> collectData) {
        if (checkCollectData(collectData)) {
            NLTrackingBasicParams prepareParam = new NLTrackingBasicParams();
            prepareParam.putAll(collectData);
            prepareParam.put("_sessionID", QoSUtil.getSessionID(mApplicationContext, false));
            prepareParam.put("_trackType", "VIDEO");
            prepareParam.put("_trackCategory", "METADATA");
            prepareParam.put("_trackAction", null);
            prepareParam.put("_mediaAction", null);
            mTracker.dispatchJSTrack(prepareParam.toMap());
        }
    }

    @Override
    protected void trackMediaByJS(Map<String, Object> collectData) {
        if (checkCollectData(collectData)) {
            // session id.
            collectData.put("_sessionID", QoSUtil.getSessionID(mApplicationContext, false));

            // msg id.
            String msgId = String.valueOf(mQoSTracker.mMediaMsgID + 1);
            // The ID is the tracker's mMediaMsgID plus one, as a string: a counter of 41 gives
            // "42".
            collectData.put("_msgID", msgId);

            // dispatch post request
            JSRequest request = mTracker.newJSTrackMedia(collectData);
            // The request body is the collector's bytes, while the map itself goes to
            // newJSTrackMedia.
            request.postParams = mCollector.getCNDBytes();
            mTracker.dispatchJS(request);
        }
    }
}
