package com.garlavo.android.tracking.core.param.media;

/**
 * Media params of a programme stream.
 */
public class NLTrackingMediaProgramParams extends NLTrackingMediaParams {

    public NLTrackingMediaProgramParams() {
        put("_mediaType", "PROGRAM");
    }
}
