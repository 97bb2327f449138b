/*
 * Base for the schedule (EPG) views. It holds the channels flagged for EPG, the shown day, the
 * current time and a snapshot of the user's alerts, and keeps them current from event-bus events,
 * calling abstract hooks so subclasses redraw. getEPGState classifies a program as current,
 * rewind, expired, upcoming or alerted, using the current time and a rewind window read from the
 * dvrPlaybackTime config. The state is filled in onViewCreated and cleared in onDestroyView.
 */
package com.garlavo.android.sporttv.ui.fragment;

import android.os.Bundle;
import android.view.View;

import com.garlavo.android.sporttv.C;
import com.garlavo.android.sporttv.K;
import com.garlavo.android.sporttv.application.CustomData;
import com.garlavo.android.sporttv.bean.channels.Channel;
import com.garlavo.android.sporttv.bean.channels.Schedule;
import com.garlavo.android.sporttv.event.AlertDataEvent;
import com.garlavo.android.sporttv.event.ChannelsEvent;
import com.garlavo.android.sporttv.event.ScheduleEvent;
import com.garlavo.android.sporttv.event.TimeEvent;
import com.garlavo.android.sporttv.manager.AlertManager;
import com.garlavo.android.sporttv.manager.ChannelManager;
import com.garlavo.android.sporttv.manager.ScheduleManager;
import com.garlavo.android.sporttv.schedule.AlertDatabase;
import com.garlavo.common.application.extra.Extras;
import com.garlavo.framework.application.config.ConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public abstract class ScheduleEPGFragment_Base extends EventBusFragment {
    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms, which fits in an int.
     */
    private static final int DEFAULT_REWIND_GAME_DURATION = 12 * 60 * 60 * 1000;// default time 12
                                                                                // hours
    private static final EPGState TEMP_STATE = new EPGState();

    /**
     * Snapshot of AlertManager's alerts, refilled only by resetAlerts.
     */
    private final HashSet<AlertDatabase.Alert> mAlerts = new HashSet<AlertDatabase.Alert>();
    /**
     * Schedule references keyed by event key, stored only for events of the shown day.
     */
    private final HashMap<String, Object> mReferences = new HashMap<String, Object>();
    protected Channel[] mChannels;
    protected String mSelectedChannelId;
    private int mDay;
    private long mCurrentTime;
    private long mRewindGameDuration;
    private OnTimePositionChanged mTimePositionChanged;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Seeded from the server date; TimeEvents replace it later.
        mCurrentTime = CustomData.getCurrentInstance().getServerDate().getTime();
        Channel[] channelsTotal = ChannelManager.getInstance().getChannels();
        List<Channel> channelsFilter = new ArrayList<Channel>();
        // Only EPG-flagged channels are kept, and getChannel indexes into this filtered array.
        for (Channel item : channelsTotal) {
            if (item.isEpg()) {
                channelsFilter.add(item);
            }
        }
        mChannels = new Channel[channelsFilter.size()];
        for (int i = 0; i < channelsFilter.size(); i++) {
            mChannels[i] = channelsFilter.get(i);
        }
        mRewindGameDuration = formatGameRewindTime();
        readArguments();
        resetAlerts();
    }

    protected abstract void onAlertChanged();

    protected abstract void onChannelsChanged();

    protected abstract void onScheduleChanged();

    protected abstract void onTimeChanged();

    private void readArguments() {
        // Defaults to ScheduleManager's current day, which a day argument overrides when present.
        Bundle arguments = getArguments();
        mDay = ScheduleManager.getInstance().getCurrentDay();
        if (arguments != null) {
            mDay = arguments.getInt(Extras.key(K.SCHEDULE.DAY), mDay);
        }
    }

    @Override
    public void onDestroyView() {
        mAlerts.clear();
        mReferences.clear();
        super.onDestroyView();
    }

    @Override
    protected final int getEventBusType() {
        return C.EVENT_BUS_TYPE_VIEW;
    }

    /**
     * The event handlers are final, so subclasses react through the abstract hooks instead.
     */
    public final void onEvent(TimeEvent event) {
        mCurrentTime = event.currentTime;
        onTimeChanged();
    }

    /**
     * The filter matches onViewCreated, so indices stay consistent after a channel update.
     */
    public final void onEvent(ChannelsEvent event) {
        // Keeps only EPG channels, as view setup does.
        List<Channel> channelsFilter = new ArrayList<Channel>();
        for (Channel item : event.channels) {
            if (item.isEpg()) {
                channelsFilter.add(item);
            }
        }
        mChannels = channelsFilter.toArray(new Channel[channelsFilter.size()]);
        onChannelsChanged();
    }

    public final void onEvent(ScheduleEvent event) {
        // References for other days are dropped, but onScheduleChanged still fires.
        if (event.day == mDay) {
            mReferences.put(event.key, event.reference);
        }
        onScheduleChanged();
    }

    public final void onEvent(AlertDataEvent event) {
        resetAlerts();
        onAlertChanged();
    }

    protected final int getDay() {
        return mDay;
    }

    protected final long getCurrentTime() {
        return mCurrentTime;
    }

    protected final Channel getChannel(int index) {
        // Returns null only when there are no channels; an out-of-range index on a non-empty array
        // throws.
        return mChannels.length != 0 ? mChannels[index] : null;
    }

    protected final int getChannelsCount() {
        return mChannels.length;
    }

    protected final Schedule.EPG[] getEPGs(Channel channel) {
        return getEPGs(channel, mDay);
    }

    protected final Schedule.EPG[] getEPGs(Channel channel, int day) {
        final ScheduleManager manager = ScheduleManager.getInstance();
        Schedule schedule = manager.getData(channel, day);
        // Null when the manager has no schedule for that channel and day.
        return schedule != null ? schedule.epgs : null;
    }

    /**
     * Example with a 12 h window and a program from 10:00 to 11:00: at 10:30 it is current, at
     * 21:00 it is rewind (11 h since start), and at 23:00 it is expired (13 h). The window counts
     * from the start, not the end. Before the start it is upcoming or alerted, which means
     * selectable but not enabled.
     */
    protected final EPGState getEPGState(Schedule.EPG epg) {
        final EPGState state = TEMP_STATE;
        final long current = mCurrentTime;
        final long start = epg.startTime;
        if (current >= epg.startTime) {
            final long end = epg.endTime;
            if (current <= end) {
                state.type = EPGState.TYPE_CURRENT;
                state.enabled = true;
                state.selectable = true;
            } else if (current - start <= mRewindGameDuration) {
                state.type = EPGState.TYPE_REWIND;
                state.enabled = true;
                state.selectable = true;
            } else {
                state.type = EPGState.TYPE_EXPIRED;
                state.enabled = false;
                state.selectable = false;
            }
        } else {
            if (isAlerted(epg)) {
                state.type = EPGState.TYPE_ALERTED;
            } else
                state.type = EPGState.TYPE_UPCOMING;
            state.enabled = false;
            state.selectable = true;
        }
        return state;
    }

    protected final boolean selectEPG(Schedule.EPG epg) {
        // Only expired programs return false; every other type can be selected.
        int type = getEPGState(epg).type;
        return (type == EPGState.TYPE_REWIND || type == EPGState.TYPE_CURRENT
                || type == EPGState.TYPE_UPCOMING || type == EPGState.TYPE_ALERTED);
    }

    protected boolean isAlerted(Schedule.EPG epg) {
        // Looks up the program's computedAlert in the snapshot, relying on the Alert type's equals
        // and hashCode.
        return mAlerts.contains(epg.computedAlert);
    }

    protected void addAlert(Schedule.EPG epg) {
        // Changes go straight to AlertManager; mAlerts only updates when an AlertDataEvent
        // triggers resetAlerts.
        AlertManager.getInstance().add(epg.computedAlert);
    }

    protected void removeAlert(Schedule.EPG epg) {
        AlertManager.getInstance().remove(epg.computedAlert);
    }

    public void setOnTimePositionListener(OnTimePositionChanged listener) {
        mTimePositionChanged = listener;
    }

    protected void notifyTimePositionChanged(int position) {
        if (mTimePositionChanged != null)
            mTimePositionChanged.onTimePositionChanged(position);
    }

    private void resetAlerts() {
        mAlerts.clear();
        HashSet<AlertDatabase.Alert> alerts = AlertManager.getInstance().get();
        if (alerts != null)
            mAlerts.addAll(alerts);
    }

    /**
     * The config value is in hours, so "1.5" becomes 1.5 * 3,600,000 = 5,400,000 ms. A missing or
     * empty value gives the 12 h default, and non-numeric text makes Float.valueOf throw
     * NumberFormatException.
     */
    private long formatGameRewindTime() {
        final String text = ConfigManager.getValue("dvrPlaybackTime");
        if (text != null && text.length() > 0) {
            final float value = Float.valueOf(text);
            return (long) (value * 60 * 60 * 1000);
        }
        return DEFAULT_REWIND_GAME_DURATION;
    }

    /**
     * Result of getEPGState: enabled marks programs that can play now (current or rewind), and
     * selectable is false only when the program has expired.
     */
    protected static final class EPGState {
        public static final int TYPE_EXPIRED = 0;
        public static final int TYPE_REWIND = 1;
        public static final int TYPE_CURRENT = 2;
        public static final int TYPE_UPCOMING = 3;
        public static final int TYPE_ALERTED = 4;
        public int type;
        public boolean enabled;
        public boolean selectable;
    }

    public interface OnTimePositionChanged {
        public void onTimePositionChanged(int position);
    }
}
