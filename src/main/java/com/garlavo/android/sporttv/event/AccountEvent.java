/*
 * Account-state event; ChannelManager answers every one by reposting its channel list.
 */
package com.garlavo.android.sporttv.event;

public class AccountEvent
{

    public boolean isKickout;

}
