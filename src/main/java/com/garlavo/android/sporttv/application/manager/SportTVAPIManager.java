/*
 * Holds the app's MVPD API client in a static field and builds publish-point requests for it. It
 * also runs one background thread at a time that polls the session check: each result updates the
 * server clock in CustomData and announces it on the main thread and by broadcast, and a
 * logged-out result broadcasts SESSION_EXPIRE and stops the thread. createInstance must run first,
 * as getInstance returns null until then.
 */
package com.garlavo.android.sporttv.application.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.garlavo.android.sporttv.api.bean.APIConfig;
import com.garlavo.android.sporttv.api.bean.MVPD;
import com.garlavo.android.sporttv.api.bean.PPRequest;
import com.garlavo.android.sporttv.api.bean.SessionCheck;
import com.garlavo.android.sporttv.api.manager.MVPDAPIManager;
import com.garlavo.android.sporttv.api.manager.impl.CommonMVPDAPIManager;
import com.garlavo.android.sporttv.application.CustomData;
import com.garlavo.android.sporttv.application.SportTVApplication;
import com.garlavo.android.sporttv.bean.epg.Program;
import com.garlavo.android.sporttv.event.TimeEvent;
import com.garlavo.android.sporttv.util.ScheduleUtil;
import com.garlavo.common.util.DateUtil;
import com.garlavo.common.util.DeviceUtil;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SportTVAPIManager {
    public static final String SIGNOUT_SUCCESS = "signout_success";
    public static final String SESSION_EXPIRE = "session_check_session_expire";

    private static MVPDAPIManager sAPIManager;
    private static SessionCheckThread sSessionCheckThread;

    public enum PUBLISHPOINT_TYPE {
        CHANNEL("channel"),
        VOD("video");
        private String value;

        PUBLISHPOINT_TYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static void createInstance(APIConfig config) {
        sAPIManager = new CommonMVPDAPIManager(config);
    }

    public static MVPDAPIManager getInstance() {
        return sAPIManager;
    }

    public static PPRequest getPublishPointRequest(Context context, PUBLISHPOINT_TYPE type, String id) {
        PPRequest pp = new PPRequest();
        pp.setId(id);
        // Network type field: "1" when the device reports WiFi in any letter case, "2" for
        // anything else, including a null type.
        pp.setNt("WiFi".equalsIgnoreCase(DeviceUtil.getNetworkType(context)) ? "1" : "2");
        pp.setType(type.getValue());
        return pp;
    }

    public static PPRequest getDVRPublishPointRequest(Context context, PUBLISHPOINT_TYPE type, String id, Program epg) {
        PPRequest pp = getPublishPointRequest(context, type, id);
        // The DVR request adds the program's start as epoch milliseconds and its duration as
        // getD() scaled by ScheduleUtil.TIME_MILLIS_MINUTE.
        pp.setSt(String.valueOf(epg.getStartDate().getTime()));
        pp.setDur(String.valueOf(epg.getD() * ScheduleUtil.TIME_MILLIS_MINUTE));
        return pp;
    }

    public static void startCheckSession(Context application, long interval) {
        // Only one poller may run: an existing thread is told to stop before the new one starts,
        // but shutdown only sets a flag, so the old thread can still finish its current check.
        if (sSessionCheckThread != null) {
            sSessionCheckThread.shutdown();
            sSessionCheckThread = null;
        }

        sSessionCheckThread = new SessionCheckThread(application, interval);
        sSessionCheckThread.start();
    }

    public static void stopCheckSession() {
        if (sSessionCheckThread != null) {
            sSessionCheckThread.shutdown();
            sSessionCheckThread = null;
        }
    }

    private static class SessionCheckThread extends Thread {
        /**
         * The loop wakes every 100 ms and reads the clock, so a check fires up to about 100 ms
         * after it falls due.
         */
        private static final long DELAY = 100L;

        private Context mContext;
        private volatile boolean mFinished = false;
        private long mSessionPollInterval;
        /**
         * Zero makes the first check run on the first wake-up; with an interval of 60000, later
         * checks follow about 60 s apart, timed from the start of each check.
         */
        private long mNextCheckTime = 0L;

        public SessionCheckThread(Context context, long interval) {
            mContext = context;
            mSessionPollInterval = interval;
        }

        public void run() {
            while (!mFinished) {
                try {
                    Thread.sleep(DELAY);
                } catch (Exception e) {
                }

                long time = System.currentTimeMillis();
                if (time >= mNextCheckTime) {
                    mNextCheckTime = time + mSessionPollInterval;
                    SessionCheck sessionCheck = SportTVAPIManager.getInstance().checkSession();
                    updateServerDate(sessionCheck);
                    // A logged-out result broadcasts SESSION_EXPIRE once and ends the loop after
                    // this pass.
                    if (!sessionCheck.isLoggedIn()) {
                        sendSessionExpire();
                        shutdown();
                    }
                }
            }
        }

        private void sendSessionExpire() {
            Intent intent = new Intent(SESSION_EXPIRE);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        public void shutdown() {
            mFinished = true;
        }
    }

    public static void updateServerDate(SessionCheck sessionCheck) {
        // Starts as device time, so if the server string fails to parse, the server clock is set
        // to the device clock.
        Date date = new Date();
        // The pattern carries no zone offset, so the server string is read as local time in the
        // US/Eastern zone given here.
        DateFormat sdf = DateUtil.createDateFormater("yyyy-MM-dd'T'HH:mm:ss.SSS", "US/Eastern", Locale.US);
        try {
            date = sdf.parse(sessionCheck.getCurrentDate());
        } catch (Exception e) {
            e.printStackTrace();
        }

        CustomData.getCurrentInstance().setServerDate(date);
        // Subscribers of the server clock redraw views, so the event goes out on the main thread.
        final TimeEvent timeEvent = new TimeEvent();
        timeEvent.currentTime = date.getTime();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(timeEvent);
            }
        });
        try {
            // A failed broadcast is only logged; it does not undo the date already stored and
            // posted.
            SportTVApplication.getInstance().sendBroadcast(new Intent("action_on_server_date_changed"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static MVPD getMVPDById(String id) {
        // Linear search by id over the API client's current MVPD list; returns null when none
        // matches.
        ArrayList<MVPD> mvpds = SportTVAPIManager.getInstance().getAvailableMVPDs();
        for (MVPD mvpd : mvpds) {
            if (mvpd.getId().equals(id)) {
                return mvpd;
            }
        }
        return null;
    }
}
