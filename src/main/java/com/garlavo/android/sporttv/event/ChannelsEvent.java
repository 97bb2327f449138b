/*
 * Carries the full channel array, posted by ChannelManager after account events.
 */
package com.garlavo.android.sporttv.event;

import com.garlavo.android.sporttv.bean.channels.Channel;

public class ChannelsEvent
{

    public Channel[] channels;

}
