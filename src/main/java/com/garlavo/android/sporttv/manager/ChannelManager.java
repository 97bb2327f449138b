/*
 * Singleton holding the channel list from the current CustomData, indexed by array position and by
 * id. createInstance must precede getInstance. Construction reads the channels once, stamps each
 * with its position and builds the id map; both stay unchanged afterwards. Every AccountEvent
 * reposts the same array as a ChannelsEvent.
 */
package com.garlavo.android.sporttv.manager;

import android.content.Context;

import com.garlavo.android.sporttv.application.CustomData;
import com.garlavo.android.sporttv.bean.channels.Channel;
import com.garlavo.android.sporttv.event.AccountEvent;
import com.garlavo.android.sporttv.event.ChannelsEvent;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class ChannelManager
{

    public static void createInstance(Context context)
    {
        if (ChannelManager.sInstance == null)
        {
            ChannelManager.sInstance = new ChannelManager(context);
        }
    }

    public static ChannelManager getInstance()
    {
        if (ChannelManager.sInstance == null)
        {
            throw new IllegalStateException("Please create an instance first.");
        }
        return ChannelManager.sInstance;
    }

    private static ChannelManager sInstance;

    private final Channel[] mChannels;

    private final HashMap<String, Channel> mChannelsMap;

    /**
     * A null channel list becomes an empty array, so getChannels never returns null. When two
     * channels share an id, the map keeps the later one, but both stay in the array with their own
     * index.
     */
    private ChannelManager(Context context)
    {
        EventBus.getDefault().register(this);
        final CustomData customData = CustomData.getCurrentInstance();
        Channel[] channels = customData.getChannels().getChannel();
        final HashMap<String, Channel> channelsMap = new HashMap<String, Channel>();
        int i = 0;
        final int length = channels == null ? 0 : channels.length;
        Channel channel;
        while (i < length)
        {
            channel = channels[i];
            channel.setIndex(i);
            channelsMap.put(channel.getId(), channel);
            i++;
        }
        if (channels == null)
        {
            channels = new Channel[length];
        }
        mChannels = channels;
        mChannelsMap = channelsMap;
    }

    /**
     * Returns the internal array itself, so changes made by callers are seen by every user.
     */
    public Channel[] getChannels()
    {
        return mChannels;
    }

    /**
     * Returns null for an unknown id.
     */
    public Channel getChannel(String id)
    {
        return mChannelsMap.get(id);
    }

    /**
     * Reposts the unchanged channel array for every account event, whatever isKickout holds.
     */
    public void onEvent(AccountEvent event)
    {
        ChannelsEvent channelsEvent = new ChannelsEvent();
        channelsEvent.channels = mChannels;
        EventBus.getDefault().post(channelsEvent);
    }

}
