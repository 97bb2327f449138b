package com.garlavo.android.tracking.core.param.media;

import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;

/**
 * What a media session plays: its id, name and publish point (the stream URL), sent with every
 * event of the session.
 */
public class NLTrackingMediaParams extends NLTrackingBasicParams {

    public NLTrackingMediaParams setId(String id) {
        put("id", id);
        return this;
    }

    public NLTrackingMediaParams setName(String name) {
        put("name", name);
        return this;
    }

    public NLTrackingMediaParams setPublishPoint(String publishPoint) {
        put("ppt", publishPoint);
        return this;
    }

    @Override
    public NLTrackingMediaParams put(String key, Object value) {
        super.put(key, value);
        return this;
    }
}
