/*
 * Builds quality-of-service tracking parameters from a player request plus either a channel or a
 * program detail. Both factories share one shape: a null request is logged and yields null;
 * otherwise id, name and publish point are filled and the media is tagged as live.
 */
package com.garlavo.android.sporttv.tracker;

import android.util.Log;

import com.garlavo.android.sporttv.bean.categorys.ProgramDetail;
import com.garlavo.android.sporttv.bean.channels.Channel;
import com.garlavo.android.sporttv.ui.player.STMediaRequest;
import com.garlavo.android.tracking.core.param.media.NLTrackingMediaChannelParams;
import com.garlavo.android.tracking.core.param.media.NLTrackingMediaParams;
import com.garlavo.android.tracking.core.param.media.NLTrackingMediaProgramParams;

public class QoSTracker {

    private static final String QOS_TAG = "NLQoS";

    /**
     * The private constructor leaves the class as a holder of static factories only.
     */
    private QoSTracker() {};

    public static NLTrackingMediaParams createChannelDVR(STMediaRequest request, Channel channel) {

        if (request == null) {
            Log.e(QOS_TAG, "QoSParamsFactory.createChannelDVR(...) parameter request is null!");
            return null;
        }

        NLTrackingMediaChannelParams params = new NLTrackingMediaChannelParams();
        // Id and name come from the channel, and the publish point is whatever the request's
        // toString returns.
        params.setId(channel.getId())
                .setName(channel.getDescription())
                .setPublishPoint(request.toString())
                .put("_mediaStatus", "LIVE")
                .put("channelName", channel.getName());
        return params;
    }

    public static NLTrackingMediaParams createProgramDVR(STMediaRequest request, ProgramDetail program) {

        if (request == null) {
            Log.e(QOS_TAG, "QoSParamsFactory.createChannelDVR(...) parameter request is null!");
            return null;
        }

        NLTrackingMediaProgramParams params = new NLTrackingMediaProgramParams();
        // These are the same fields as the channel variant, but taken from the program: its
        // description becomes the name and its name goes under "channelName".
        params.setId(program.getId())
                .setName(program.getDescription())
                .setPublishPoint(request.toString())
                .put("_mediaStatus", "LIVE")
                .put("channelName", program.getName());
        return params;
    }
}
