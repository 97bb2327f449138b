/*
 * Carries one playback request for the media library, plus the app data the player needs with it:
 * the channel, the program detail, tracking parameters and a text description of the stream. Each
 * is a plain field with a getter and setter that do no checks. Any of them stays null until its
 * setter is called.
 */
package com.garlavo.android.sporttv.ui.player;

import com.garlavo.android.sporttv.bean.Tracking;
import com.garlavo.android.sporttv.bean.categorys.ProgramDetail;
import com.garlavo.android.sporttv.bean.channels.Channel;
import com.garlavo.media.control.MediaRequest;

/**
 * Each MediaRequest  request has a channel assigned.
 */
public class STMediaRequest extends MediaRequest {

    //We should Make sure MediaRequest is Serializable.
    private static final long serialVersionUID = 8684733807207496260L;

    /**
     * Nothing in this class fills the channel, so a request built without setChannel returns null
     * from getChannel.
     */
    private Channel channel;

    private ProgramDetail programDetail;
    private Tracking trackingParams;
    private String streamDescription;

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public ProgramDetail getProgramDetail() {
        return programDetail;
    }

    public void setProgramDetail(ProgramDetail programDetail) {
        this.programDetail = programDetail;
    }

    public Tracking getTrackingParams() {
        return trackingParams;
    }

    public void setTrackingParams(Tracking trackingParams) {
        this.trackingParams = trackingParams;
    }

    public String getStreamDescription() {
        return streamDescription;
    }

    public void setStreamDescription(String streamDescription) {
        this.streamDescription = streamDescription;
    }
}
