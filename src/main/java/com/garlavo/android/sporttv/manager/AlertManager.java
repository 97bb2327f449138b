/*
 * Process-wide singleton that keeps stored alerts and system alarms in step. createInstance must
 * run before getInstance; it opens AlertDatabase and subscribes to the default EventBus. add and
 * remove change both the AlarmManager entry and the database row, and post an AlertDataEvent only
 * when the database reports a change. TimeEvent purges expired rows at most about once an hour,
 * and restore re-arms alarms for every stored alert. Each alarm's PendingIntent uses the alert's
 * hashCode as its request code, so add and remove find the same alarm only when equal alerts hash
 * alike.
 */
package com.garlavo.android.sporttv.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garlavo.android.sporttv.K;
import com.garlavo.android.sporttv.event.AlertDataEvent;
import com.garlavo.android.sporttv.event.TimeEvent;
import com.garlavo.android.sporttv.schedule.AlertDatabase;
import com.garlavo.android.sporttv.schedule.AlertDatabase.Alert;
import com.garlavo.android.sporttv.util.ScheduleUtil;
import com.garlavo.common.application.extra.Extras;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;

public class AlertManager
{

    /**
     * Only the first call creates the instance; later calls are ignored even with another context.
     */
    public static void createInstance(Context context)
    {
        if (AlertManager.sInstance == null)
        {
            AlertManager.sInstance = new AlertManager(context);
        }
    }

    public static AlertManager getInstance()
    {
        if (AlertManager.sInstance == null)
        {
            throw new IllegalStateException("Please create an instance first.");
        }
        return AlertManager.sInstance;
    }

    private static AlertManager sInstance;

    private final AlertDatabase mDatabase;

    /**
     * Holds the application context weakly; once it is cleared, alarms are neither set nor
     * cancelled, while database changes still happen.
     */
    private final WeakReference<Context> mContextReference;

    private long mClearTime;

    private AlertManager(Context context)
    {
        // The database singleton must exist before AlertDatabase.getInstance is called below.
        AlertDatabase.createInstance(context);
        context = context.getApplicationContext();
        EventBus.getDefault().register(this);
        mDatabase = AlertDatabase.getInstance();
        mContextReference = new WeakReference<Context>(context);
    }

    /**
     * Purges when the event time is more than an hour from the last purge in either direction;
     * mClearTime starts at 0, so the first event purges. For example, after a purge at 10:00, an
     * event at 10:30 does nothing and one at 11:01 purges. Deletions are reported as a global
     * change with day 0.
     */
    public void onEvent(TimeEvent event)
    {
        final long current = event.currentTime;
        if (Math.abs(current - mClearTime) > ScheduleUtil.TIME_MILLIS_HOUR)
        {
            mClearTime = current;
            if (mDatabase.deleteExpired(current) > 0)
            {
                onDatabaseChanged(true, 0);
            }
        }
    }

    public int getAlarmLeadingMinutes()
    {
        return 2;// 2 minutes
    }

    /**
     * Two minutes in milliseconds, subtracted from each alert's start time.
     */
    public int getAlarmLeadingTimeMillis()
    {
        return getAlarmLeadingMinutes() * ScheduleUtil.TIME_MILLIS_MINUTE;
    }

    public HashSet<Alert> get()
    {
        return mDatabase.query();
    }

    public HashSet<Alert> get(int day)
    {
        return mDatabase.query(day);
    }

    public Alert get(String channel, long startTime)
    {
        return mDatabase.queryExactly(channel, startTime);
    }

    public void add(Alert alert)
    {
        // The alarm is scheduled even when insert reports no change, and FLAG_CANCEL_CURRENT
        // replaces any earlier alarm with the same request code.
        addAlarm(alert);
        if (mDatabase.insert(alert))
        {
            onDatabaseChanged(false, alert.day);
        }
    }

    public void remove(Alert alert)
    {
        Context context = mContextReference.get();
        // FLAG_NO_CREATE returns null when no matching alarm exists; matching uses the request
        // code and the intent action, not the extras set in addAlarm.
        PendingIntent pending = context == null ? null : PendingIntent.getBroadcast(context, alert.hashCode(), new Intent(Extras.key(K.ALERT.NOTIFICATION)), PendingIntent.FLAG_NO_CREATE);
        if (pending != null)
        {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
        }
        // The row is deleted by channel and start time even when no alarm was found or the context
        // is gone.
        if (mDatabase.deleteExactly(alert.channel, alert.startTime) > 0)
        {
            onDatabaseChanged(false, alert.day);
        }
    }

    /**
     * Re-arms alarms for all stored alerts without touching the database or posting events.
     */
    public void restore()
    {
        HashSet<Alert> alerts = get();
        if (alerts != null)
        {
            Iterator<Alert> iterator = alerts.iterator();
            while (iterator.hasNext())
            {
                addAlarm(iterator.next());
            }
        }
    }

    private void onDatabaseChanged(boolean global, int day)
    {
        AlertDataEvent event = new AlertDataEvent();
        event.global = global;
        event.day = day;
        EventBus.getDefault().post(event);
    }

    private void addAlarm(Alert alert)
    {
        Context context = mContextReference.get();
        if (context != null)
        {
            Intent intent = new Intent(Extras.key(K.ALERT.NOTIFICATION));
            intent.putExtra(Extras.key(K.ALERT.CHANNEL), alert.channel);
            intent.putExtra(Extras.key(K.ALERT.START_TIME), alert.startTime);
            intent.putExtra(Extras.key(K.ALERT.ALERT_MESSAGE), alert.alertMessage);
            // An RTC alarm fires at wall-clock time but does not wake a sleeping device.
            PendingIntent pending = PendingIntent.getBroadcast(context, alert.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.set(AlarmManager.RTC, generateAlarmTime(alert), pending);
        }
    }

    /**
     * For an alert starting at time T, the alarm is set for T minus two minutes.
     */
    private long generateAlarmTime(Alert alert)
    {
        return alert.startTime - getAlarmLeadingTimeMillis();
    }

}
