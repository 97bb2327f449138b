/*
 * Exercises AlertManager's reminders under Robolectric: adding and removing an Alert, the RTC
 * alarm and broadcast it schedules, and the AlertDataEvents it posts on the EventBus. It also
 * covers the sweep that runs once SportTVAPIManager learns the server's clock, and re-arming from
 * storage when the application is created again. The test registers itself on the default EventBus
 * in @Before, records each event with the thread it arrived on, and unregisters in @After. Guide
 * reminders go through ScheduleEPGFragment_Base's non-public methods by reflection, and alarms and
 * notifications are read from Robolectric's shadows.
 */
package com.garlavo.android.sporttv.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.RadioGroup;

import com.garlavo.android.sporttv.AppHost;
import com.garlavo.android.sporttv.K;
import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.api.bean.SessionCheck;
import com.garlavo.android.sporttv.application.manager.SportTVAPIManager;
import com.garlavo.android.sporttv.bean.channels.Channel;
import com.garlavo.android.sporttv.bean.channels.Schedule;
import com.garlavo.android.sporttv.event.AlertDataEvent;
import com.garlavo.android.sporttv.schedule.AlertDatabase;
import com.garlavo.android.sporttv.schedule.AlertDatabase.Alert;
import com.garlavo.android.sporttv.ui.activity.LaunchDispatcherActivity;
import com.garlavo.android.sporttv.ui.activity.LoginActivity;
import com.garlavo.android.sporttv.ui.activity.MainActivity;
import com.garlavo.android.sporttv.ui.fragment.ScheduleEPGFragment_Base;
import com.garlavo.common.application.extra.Extras;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Reminders: stored in SQLite, an alarm 2 minutes before the start that notifies the user, armed
 * again when the app starts, data-changed events for the guide, and the hourly sweep of ended ones
 * as the server clock moves.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertManagerTest {

    /**
     * One minute in milliseconds.
     */
    private static final long MINUTE = 60 * 1000;

    /**
     * Filled by onEvent in arrival order; the two lists run in parallel, so index i of one matches
     * index i of the other.
     */
    private final List<AlertDataEvent> mEvents = new ArrayList<AlertDataEvent>();
    private final List<Thread> mEventThreads = new ArrayList<Thread>();

    /**
     * AlertManager and AlertDatabase are made once per process by the application; a test JVM
     * keeps the first test's, bound to that test's (closed) database. Each test starts a fresh
     * pair as the application's onCreate would in a new process.
     */
    @Before
    public void freshManager() throws Exception {
        AppHost.dropInstance(AlertManager.class);
        AppHost.dropInstance(AlertDatabase.class);
        AlertManager.createInstance(RuntimeEnvironment.getApplication());
        // Registered after the new manager exists, so events posted while it is created are not
        // recorded.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
    }

    /** What the guide hears when the reminders change. */
    public void onEvent(AlertDataEvent event) {
        mEvents.add(event);
        mEventThreads.add(Thread.currentThread());
    }

    @Test
    public void reminderIsStoredAlarmedAndRemoved() {
        AlertManager alerts = AlertManager.getInstance();
        // Starts 3 hours ahead and lasts 2 hours; the day key comes from alert() and is not
        // derived from start.
        long start = System.currentTimeMillis() + 180 * MINUTE;
        Alert match = alert("1", start, start + 120 * MINUTE);
        alerts.add(match);

        // get(day) gives the set for that day key, and null rather than an empty set for a day
        // without reminders.
        assertEquals(Collections.singleton(match), alerts.get(20301231));
        assertNull(alerts.get(20301230));
        // Looking up by channel and start time gives back the stored message and end time.
        Alert stored = alerts.get("1", start);
        assertEquals("Futebol: Liga", stored.alertMessage);
        assertEquals(start + 120 * MINUTE, stored.endTime);
        // add posts one event, carrying the reminder's day.
        assertEquals(1, mEvents.size());
        assertEquals(20301231, mEvents.get(0).day);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The alarm fires 2 minutes before the start: start minus 120000 ms.
        assertEquals(start - 2 * MINUTE, alarm.getTriggerAtMs());
        // The alarm's PendingIntent is a broadcast whose action and extras carry the channel,
        // start time and message.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        assertEquals(Extras.key(K.ALERT.NOTIFICATION), broadcast.getAction());
        assertEquals("1", broadcast.getStringExtra(Extras.key(K.ALERT.CHANNEL)));
        assertEquals(start, broadcast.getLongExtra(Extras.key(K.ALERT.START_TIME), 0));
        assertEquals("Futebol: Liga", broadcast.getStringExtra(Extras.key(K.ALERT.ALERT_MESSAGE)));

        alerts.remove(match);
        // After removal, get() gives null, one more event is posted and no alarm is left.
        assertNull(alerts.get());
        assertEquals(2, mEvents.size());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void endedRemindersAreSweptHourlyAsTheServerClockMoves() throws Exception {
        AppHost host = new AppHost();
        // The app is launched and run until LoginActivity appears, within 60 s, before any
        // reminder is added.
        host.launch();
        host.waitFor(LoginActivity.class, 60000);
        long now = System.currentTimeMillis();
        AlertManager alerts = AlertManager.getInstance();
        // One reminder ended 2 hours ago; the other starts in an hour.
        Alert ended = alert("1", now - 180 * MINUTE, now - 120 * MINUTE);
        Alert coming = alert("2", now + 60 * MINUTE, now + 120 * MINUTE);
        alerts.add(ended);
        alerts.add(coming);
        // The events from the two adds are dropped, so only the sweep's events are counted.
        mEvents.clear();
        mEventThreads.clear();

        // The session poll's thread learns the server clock; the sweep runs on the main thread.
        final SessionCheck check = SportTVAPIManager.getInstance().checkSession();
        Thread poll = new Thread(new Runnable() {
            @Override
            public void run() {
                SportTVAPIManager.updateServerDate(check);
            }
        });
        poll.start();
        // Once the poll thread has finished, nothing has been swept yet, so the sweep has not run
        // on that thread.
        poll.join();
        assertEquals(2, alerts.get().size());
        // Idling the main looper runs the sweep: the ended reminder goes, and one global event
        // arrives on the main thread.
        AppHost.idle();
        assertEquals(Collections.singleton(coming), alerts.get());
        assertEquals(1, mEvents.size());
        assertTrue(mEvents.get(0).global);
        assertSame(Looper.getMainLooper().getThread(), mEventThreads.get(0));

        // Within the hour nothing is swept again; past it, what has ended by then goes.
        Alert halfHour = alert("3", now - 60 * MINUTE, now + 30 * MINUTE);
        alerts.add(halfHour);
        // At now + 45 minutes the half-hour reminder has ended, yet it stays, because less than an
        // hour has passed since the last sweep.
        SportTVAPIManager.updateServerDate(serverClock(now + 45 * MINUTE));
        AppHost.idle();
        assertEquals(new HashSet<Alert>(java.util.Arrays.asList(coming, halfHour)), alerts.get());
        // At now + 65 minutes, more than an hour on, the half-hour reminder (ended at now + 30) is
        // swept, while coming (ending at now + 120) stays.
        SportTVAPIManager.updateServerDate(serverClock(now + 65 * MINUTE));
        AppHost.idle();
        assertEquals(Collections.singleton(coming), alerts.get());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void guideReminderNotifiesWhenItsAlarmFiresUnlessRemoved() throws Exception {
        // A fresh schedule manager, made by this test's splash (see ScheduleTabletTest).
        AppHost.dropInstance(ScheduleManager.class);
        AppHost host = new AppHost();
        MainActivity main = host.toMainScreen();
        ((RadioGroup) main.findViewById(R.id.main_tabs)).getChildAt(2).performClick();
        host.run(1000);
        // The guide is the child fragment in the schedule container, inside the main content
        // fragment.
        Fragment guide = main.getSupportFragmentManager().findFragmentById(R.id.main_content)
                .getChildFragmentManager().findFragmentById(R.id.schedule_epg_fragment_container);

        // Two of tomorrow's programmes on the guide's first channel get a reminder; one is removed.
        Channel channel = (Channel) call(guide, "getChannel", new Class<?>[]{int.class}, 0);
        // Tomorrow's day key, from the manager's conversion of now plus 24 hours.
        int tomorrow = ScheduleManager.getInstance().convertDay(System.currentTimeMillis() + 24 * 60 * MINUTE);
        Schedule.EPG[] epgs = null;
        // Polls up to 300 times at 100 ms each, about 30 s, until the guide has EPGs for that
        // channel and day; null means they have not loaded yet.
        for (int i = 0; i < 300 && epgs == null; i++) {
            host.run(100);
            epgs = (Schedule.EPG[]) call(guide, "getEPGs", new Class<?>[]{Channel.class, int.class}, channel, tomorrow);
        }
        // Both programmes get reminders and then the second is removed, which should leave one
        // stored alarm.
        call(guide, "addAlert", new Class<?>[]{Schedule.EPG.class}, epgs[0]);
        call(guide, "addAlert", new Class<?>[]{Schedule.EPG.class}, epgs[1]);
        call(guide, "removeAlert", new Class<?>[]{Schedule.EPG.class}, epgs[1]);

        // The removed reminder's alarm is cancelled; the stored one's fires, and a tap opens the app.
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Firing each scheduled alarm delivers its broadcast, and the idle after it lets the
        // notification be posted.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        AppHost.idle();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        // The notification's text is the programme's computedText, its title is Sport TV, and its
        // tap target is LaunchDispatcherActivity.
        assertEquals(epgs[0].computedText, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Sport TV", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(LaunchDispatcherActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The process starts again: the stored reminder's alarm is set again, the removed one's not.
        assertEquals(0, alarms.getScheduledAlarms().size());
        // Dropping the manager and calling the application's onCreate again builds a new one,
        // which arms one alarm from the stored reminders only.
        AppHost.dropInstance(AlertManager.class);
        ((android.app.Application) app).onCreate();
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Re-armed at the stored programme's start minus 2 minutes.
        assertEquals(epgs[0].startTime - 2 * MINUTE, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
    }

    /** The guide's own (protected) method, called as its screen would. */
    private static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        // Looked up on ScheduleEPGFragment_Base, where the methods are declared, because
        // getDeclaredMethod does not search the class hierarchy; setAccessible allows the
        // protected call from this package.
        Method method = ScheduleEPGFragment_Base.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    private static Alert alert(String channel, long start, long end) {
        // Every test reminder gets the same day key, title, description and message; only the
        // channel and the times vary.
        return new Alert.Builder().setChannel(channel).setStartTime(start).setEndTime(end).setDay(20301231)
                .setTitle("Futebol").setDescription("Liga").setAlertMessage("Futebol: Liga").build();
    }

    /** A session poll answer giving that time, as the server writes it. */
    private static SessionCheck serverClock(long time) {
        // The string carries no offset, only the US/Eastern wall-clock reading of the instant, to
        // millisecond precision.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("US/Eastern"));
        SessionCheck check = new SessionCheck();
        check.setCurrentDate(format.format(new Date(time)));
        return check;
    }
}
