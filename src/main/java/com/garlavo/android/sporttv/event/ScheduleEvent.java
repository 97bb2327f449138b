/*
 * Base schedule event with a key, a day and an untyped reference; ItemEvent adds one channel and
 * schedule, and MergedEvent adds a channel with a schedule array.
 */
package com.garlavo.android.sporttv.event;

import com.garlavo.android.sporttv.bean.channels.Channel;
import com.garlavo.android.sporttv.bean.channels.Schedule;

public class ScheduleEvent
{

    public static class ItemEvent extends ScheduleEvent
    {

        public Channel channel;

        public Schedule schedule;

    }

    public static class MergedEvent extends ScheduleEvent
    {

        public Channel channel;

        public Schedule[] schedules;

    }

    public String key;

    public int day;

    public Object reference;

}
