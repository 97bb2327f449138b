/*
 * Keeps per-channel, per-day programme schedules in memory and fetches missing days on a fixed
 * pool of eight worker threads. A caller asks getData; on a cache miss, execute starts a DataTask,
 * which loads the whole feed for that day and sends the result to mHandler. The handler runs on
 * the Looper of the thread that built the manager, stores the schedules in both maps, posts the
 * event on the EventBus, and, for the current day, schedules a delayed refresh. Time events move
 * the current day through setCurrentDay, which rebuilds mCurrentData from the soft cache. Call
 * createInstance before getInstance.
 */
package com.garlavo.android.sporttv.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garlavo.android.sporttv.bean.channels.Channel;
import com.garlavo.android.sporttv.bean.channels.Schedule;
import com.garlavo.android.sporttv.dao.ScheduleService;
import com.garlavo.android.sporttv.event.DayEvent;
import com.garlavo.android.sporttv.event.ScheduleEvent;
import com.garlavo.android.sporttv.event.TimeEvent;
import com.garlavo.android.sporttv.schedule.ScheduleConfiguration;
import com.garlavo.android.sporttv.util.ScheduleUtil;
import com.garlavo.framework.application.config.ConfigManager;

import de.greenrobot.event.EventBus;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

@SuppressWarnings("unused")
public class ScheduleManager {
    /**
     * Message codes for mHandler: DATA_MISSING and DATA_LOADED come from DataTask, and REFRESH is
     * the delayed re-poll.
     */
    private static final int MESSAGE_DATA_MISSING = 3;
    private static final int MESSAGE_DATA_LOADED = 1;
    private static final int MESSAGE_REFRESH = 2;
    private static final int THREADS = 8;
    /**
     * Scratch buffer that parseDay fills as year, month and day of the month; it is shared by
     * convertTime and generateDate.
     */
    private static final int[] TEMP_DAY = new int[3];

    private static final StringBuilder BUILDER = new StringBuilder();
    /**
     * Keys of fetches still running, so a second request for the same key starts no task; the
     * handler removes a key when its result arrives.
     */
    private final HashSet<String> mExecutingKeys = new HashSet<>();
    /**
     * Receives each CacheItem whose Schedule the garbage collector has cleared, so
     * expungeStaleCaches can drop its map entry.
     */
    private final ReferenceQueue<Schedule> mQueue = new ReferenceQueue<>();
    /**
     * Strong references to the current day's schedules, which keep them from being collected out
     * of mCaches.
     */
    private final HashMap<String, Schedule> mCurrentData = new HashMap<>();
    /**
     * Soft-reference cache keyed "channelId_day" for every day that has been loaded.
     */
    private final HashMap<String, CacheItem> mCaches = new HashMap<>();
    private final ScheduleConfiguration mConfig;
    private final Calendar mCalendar;

    private final ExecutorService mExecutor;
    private final String mFeedFormat;
    /**
     * Delay between a load for the current day and the next re-poll, read from the
     * "schedulePollInterval" setting.
     */
    private final long mRefreshFrequency;
    /**
     * Day in yyyymmdd form; -1 until the first TimeEvent or setCurrentDay call.
     */
    private int mCurrentDay = -1;

    private final Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            boolean hasPieceEvent = false;
            switch (message.what) {
                // Refresh the data after a interval.
                case MESSAGE_REFRESH:
                    int day = message.arg1;
                    Channel channel = (Channel) message.obj;
                    String channelId = channel == null ? null : channel.getId();
                    execute(channel, channelId, day);
                    break;

                // Deliberate fall-through: a missing-data result is handled like a loaded one,
                // with the extra step of saving an empty placeholder.
                case MESSAGE_DATA_MISSING:
                    hasPieceEvent = true;
                case MESSAGE_DATA_LOADED:
                    ScheduleEvent event = (ScheduleEvent) message.obj;
                    day = event.day;
                    // Freeing the key lets the next getData or refresh start a new fetch.
                    mExecutingKeys.remove(event.key);

                    boolean hasData = false;
                    channel = null;

                    if (event instanceof ScheduleEvent.MergedEvent) {
                        ScheduleEvent.MergedEvent merged = (ScheduleEvent.MergedEvent) event;
                        Schedule[] schedules = merged.schedules;
                        if (schedules != null) {
                            hasData = true;
                            for (Schedule schedule : schedules) {
                                saveSchedule(schedule, day);
                            }
                        }
                        // merged.channel is set only when the feed loaded but held no entry for
                        // the requested channel; the empty Schedule then stops getData from
                        // refetching.
                        if (hasPieceEvent && merged.channel != null) {
                            saveMissingSchedule(merged.channel.getId(), day);
                        }
                    } else if (event instanceof ScheduleEvent.ItemEvent) {
                        ScheduleEvent.ItemEvent item = (ScheduleEvent.ItemEvent) event;
                        channel = item.channel;
                        Schedule schedule = item.schedule;
                        if (schedule != null) {
                            hasData = true;
                            saveSchedule(schedule, day);
                        }
                    }

                    if (hasData) {
                        EventBus.getDefault().post(event);
                    }

                    // Only the current day is polled again; for merged results channel stays null,
                    // so the refresh message carries no channel.
                    if (day == mCurrentDay) {
                        message = mHandler.obtainMessage();
                        message.what = MESSAGE_REFRESH;
                        message.obj = channel;
                        message.arg1 = day;
                        mHandler.sendMessageDelayed(message, mRefreshFrequency);
                    }
                    break;
            }
            return true;
        }

        private void saveSchedule(Schedule schedule, int day) {
            String channelId = schedule.channleId;
            String cacheKey = generateCacheKey(channelId, day);
            if (day == mCurrentDay) {
                mCurrentData.put(cacheKey, schedule);
            }
            mCaches.put(cacheKey, new CacheItem(schedule, cacheKey, mQueue));
        }

        private void saveMissingSchedule(String channelId, int day) {
            Schedule schedule = new Schedule();
            String cacheKey = generateCacheKey(channelId, day);
            if (day == mCurrentDay) {
                mCurrentData.put(cacheKey, schedule);
            }
            mCaches.put(cacheKey, new CacheItem(schedule, cacheKey, mQueue));
        }
    });

    private static ScheduleManager sInstance;

    /**
     * Repeated calls keep the first instance.
     */
    public static void createInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ScheduleManager(context);
        }
    }

    public static ScheduleManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Please create an instance first.");
        }
        return sInstance;
    }

    private ScheduleManager(Context context) {
        context.getApplicationContext();
        // Registers onEvent(TimeEvent) so the clock drives the current day.
        EventBus.getDefault().register(this);

        mConfig = ScheduleConfiguration.getInstance();
        mFeedFormat = generateFeedFormat();
        mRefreshFrequency = ScheduleUtil.getInterval("schedulePollInterval");
        mCalendar = Calendar.getInstance(ScheduleUtil.getTimeZone());

        // Each worker thread is named with a rising counter.
        mExecutor = Executors.newFixedThreadPool(THREADS,
                new ThreadFactory() {
                    private int mCounter;

                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r);
                        thread.setName("EPG data task #" + (++mCounter));
                        thread.setPriority(Thread.NORM_PRIORITY);
                        return thread;
                    }
                });
    }

    public void onEvent(TimeEvent event) {
        long time = event.currentTime;
        setCurrentDay(convertDay(time));
    }

    /**
     * Packs the calendar date in the schedule time zone into one int through generateDay. This
     * reuses the shared mCalendar.
     */
    public int convertDay(long timeInMillis) {
        Calendar calendar = mCalendar;
        calendar.setTimeInMillis(timeInMillis);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        return generateDay(year, month, day);
    }

    /**
     * Turns a packed day back into milliseconds at midnight of that date in the schedule time
     * zone; clear() resets the hour and minute fields first.
     */
    public long convertTime(int day) {

        int[] temp = TEMP_DAY;
        parseDay(day, temp);

        Calendar calendar = mCalendar;
        calendar.clear();

        calendar.set(Calendar.YEAR, temp[0]);
        calendar.set(Calendar.MONTH, temp[1] - 1);
        calendar.set(Calendar.DATE, temp[2]);

        return calendar.getTimeInMillis();
    }

    /**
     * Switches the current day. It returns false when the day is unchanged and throws for negative
     * values.
     */
    public boolean setCurrentDay(int day)
            throws IllegalArgumentException {
        if (day < 0) {
            throw new IllegalArgumentException("Day must be positive.");
        }
        if (mCurrentDay == day) {
            return false;
        }
        mCurrentDay = day;
        HashMap<String, Schedule> dayData = new HashMap<>();
        HashMap<String, CacheItem> caches = mCaches;
        String dayStr = String.valueOf(day);
        // Gathers the still-reachable schedules whose key ends with the day string; entries
        // already cleared by the collector are skipped.
        for (Map.Entry<String, CacheItem> entry : caches.entrySet()) {
            String cacheKey = entry.getKey();
            if (matchCacheKey(cacheKey, dayStr)) {
                CacheItem item = caches.get(cacheKey);
                Schedule schedule = (item != null) ? item.get() : null;
                if (schedule != null) {
                    dayData.put(cacheKey, schedule);
                }
            }
        }
        mCurrentData.clear();
        mCurrentData.putAll(dayData);
        // Drops a pending re-poll, which belongs to the previous current day.
        mHandler.removeMessages(MESSAGE_REFRESH);

        expungeStaleCaches();
        DayEvent dayEvent = new DayEvent();
        dayEvent.currentDay = day;
        EventBus.getDefault().post(dayEvent);
        return true;
    }

    public int getCurrentDay() {
        return mCurrentDay;
    }

    public Schedule getData(Channel channel) {
        return getData(channel, mCurrentDay);
    }

    /**
     * Returns the cached schedule or null; on null it starts a background fetch, and the result
     * arrives later as a ScheduleEvent on the EventBus.
     */
    public Schedule getData(Channel channel, int day) {
        expungeStaleCaches();
        String channelId = channel.getId();
        String cacheKey = generateCacheKey(channelId, day);
        CacheItem item = mCaches.get(cacheKey);
        Schedule schedule = (item != null) ? item.get() : null;
        if (schedule == null) {
            execute(channel, channelId, day);
        }
        return schedule;
    }

    /**
     * Drains the queue before and after clearing, so no stale reference left over from the old
     * maps reaches expungeStaleCaches.
     */
    public void clearData() {
        ReferenceQueue<Schedule> queue = mQueue;
        while (queue.poll() != null) {
            // Do nothing.
        }
        mCurrentData.clear();
        mCaches.clear();
        while (queue.poll() != null) {
            // Do nothing.
        }
    }

    @SuppressWarnings("unchecked")
    private void expungeStaleCaches() {
        ReferenceQueue<Schedule> queue = mQueue;
        HashMap<String, CacheItem> caches = mCaches;
        for (; ; ) {
            CacheItem cacheReference = (CacheItem) queue.poll();
            if (cacheReference == null) {
                break;
            }
            caches.remove(cacheReference.key);
        }
    }

    /**
     * Worker run on the executor. It loads the day's full feed and reports back only through the
     * handler, never touching the manager's maps.
     */
    private static final class DataTask implements Runnable {
        Channel channel;
        final ScheduleService service = new ScheduleService();
        int day;
        String executingKey;
        Handler handler;

        DataTask initialize() {
            return this;
        }

        @Override
        public void run() {
            // Starts as true, so any exception, including a failed load, reports
            // MESSAGE_DATA_MISSING. It becomes false only when a schedule for this channel is
            // found.
            boolean hasPieceEvent = true;
            ScheduleEvent.MergedEvent event = new ScheduleEvent.MergedEvent();
            try {
                event.schedules = service.loadJsonSchedule();
                for (Schedule schedule : event.schedules) {
                    if (schedule.channleId.equalsIgnoreCase(channel.getId())) {
                        hasPieceEvent = false;
                        break;
                    }
                }
                if (hasPieceEvent) {
                    event.channel = channel;
                }
            } catch (Exception e) {
                // Do nothing.
            }
            event.reference = event.schedules;
            event.day = day;
            event.key = executingKey;

            Message message = handler.obtainMessage();
            message.what = hasPieceEvent ? MESSAGE_DATA_MISSING : MESSAGE_DATA_LOADED;
            message.obj = event;
            handler.sendMessage(message);
        }
    }

    /**
     * Build a url fetch the whole channels with schedules by the given day.
     */
    private void execute(Channel channel, String channelId, int day) {
        // The key is the day alone, so one fetch per day runs at a time, whichever channel asked
        // for it.
        String executingKey = generateExecutingKey(channelId, day);
        HashSet<String> keys = mExecutingKeys;
        if (!keys.contains(executingKey)) {
            keys.add(executingKey);

            DataTask task = new DataTask();
            task.day = day;
            task.executingKey = executingKey;
            task.handler = mHandler;

            task.channel = channel;
            {
                ScheduleService service = task.service;
                service.day = day;
                // The service gets the layout width, the midnight start time, the dated feed URL
                // and the time zone before the task is queued.
                service.width = mConfig.dimen.schedule_time_bar_width;
                service.startTime = convertTime(day);
                service.feed = generateFeed(channel, day);
                service.timeZone = mCalendar.getTimeZone();
            }
            mExecutor.execute(task.initialize());
        }
    }

    @SuppressWarnings("SpellCheckingInspection")
    private String generateFeed(Channel channel, int day) {
        // Only the date is put into the URL template; the channel does not change the feed.
        return mFeedFormat.replace("%DATE%", generateDate(day));
    }

    /**
     * Reads the feed URL template from the config, with the "date" parameter mapped to the %DATE%
     * placeholder.
     */
    private static String generateFeedFormat() {
        return ConfigManager.getValue("scheduleEPGFeedUrl",
                null,
                new String[][]{
                        {"date", "%DATE%"}
                });
    }

    private static String generateChannel(Channel channel) {
        return channel.getSeoName();
    }

    /**
     * Formats a packed day as year/MM/dd; for example, month 3 and day 7 become "03" and "07". It
     * uses the shared BUILDER.
     */
    private static String generateDate(int day) {
        parseDay(day, TEMP_DAY);
        StringBuilder builder = BUILDER;
        builder.setLength(0);
        builder.append(TEMP_DAY[0]);
        builder.append("/");
        appendTwoDigits(TEMP_DAY[1]);
        builder.append("/");
        appendTwoDigits(TEMP_DAY[2]);
        return builder.toString();
    }

    /**
     * For example, year y, month 3 and day 7 give y*10000 + 307.
     */
    private static int generateDay(int y, int m, int d) {
        return y * 10000 + m * 100 + d;
    }

    /**
     * Reverses generateDay: day/10000 is the year, the middle two digits are the month, and the
     * last two are the day of the month.
     */
    private static void parseDay(int day, int[] result) {
        result[0] = (day / 10000);
        result[1] = (day % 10000 / 100);
        result[2] = (day % 100);
    }

    private static final String generateExecutingKey(String channelId, int day) {
        return String.valueOf(day);
    }

    /**
     * Builds "channelId_day"; for a null channelId the key becomes "null_day".
     */
    private static final String generateCacheKey(String channelId, int day) {
        StringBuilder builder = BUILDER;
        builder.setLength(0);
        builder.append(channelId);
        builder.append("_");
        builder.append(day);
        return builder.toString();
    }

    /**
     * Suffix match against the day string, for example a key ending "_" followed by the packed
     * day.
     */
    private static final boolean matchCacheKey(String cacheKey, String day) {
        return cacheKey.endsWith(day);
    }

    /**
     * Pads 1 to 9 with a leading zero; it appends to BUILDER, so it is only meaningful inside
     * generateDate.
     */
    private static final void appendTwoDigits(int number) {
        if (number < 10) {
            BUILDER.append("0");
        }
        BUILDER.append(number);
    }

    /**
     * Soft reference that carries its cache key, so a collected entry can be found and removed
     * from mCaches.
     */
    private static class CacheItem extends SoftReference<Schedule> {
        final String key;

        public CacheItem(Schedule r, String k, ReferenceQueue<Schedule> q) {
            super(r, q);
            key = k;
        }
    }
}
