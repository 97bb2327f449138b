package com.garlavo.android.tracking.core.param.media;

/**
 * Media params of a channel stream.
 */
public class NLTrackingMediaChannelParams extends NLTrackingMediaParams {

    public NLTrackingMediaChannelParams() {
        put("_mediaType", "CHANNEL");
    }
}
