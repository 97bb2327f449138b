package com.garlavo.android.sporttv.bean;

import java.io.Serializable;

/**
 * Tracking data a media request carries: what kind of playback it is and a label naming the
 * content ("&lt;id&gt;:&lt;name&gt;").
 */
public class Tracking implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum TRACKING_CATEGORY {
        CHANNEL_LIVE,
        CHANNEL_DVR,
        VIDEOS
    }

    private TRACKING_CATEGORY category;
    private String label;

    public Tracking(TRACKING_CATEGORY category) {
        this.category = category;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
