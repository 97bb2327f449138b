/*
 * Reaches the main screen, starts SportTVAPIManager's session poll at a given interval, and
 * watches what the poll changes. While signed in, the test expects each poll to deliver a
 * TimeEvent on the main thread. It also expects the poll to keep CustomData's server date near the
 * real time and to move ScheduleManager's current day to today in Lisbon. With the cookies
 * cleared, the poll must send the app back to LoginActivity with a toast. The poll is static, so
 * it is stopped after every test.
 */
package com.garlavo.android.sporttv.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.garlavo.android.sporttv.AppHost;
import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.application.CustomData;
import com.garlavo.android.sporttv.application.manager.SportTVAPIManager;
import com.garlavo.android.sporttv.event.TimeEvent;
import com.garlavo.android.sporttv.manager.ScheduleManager;
import com.garlavo.common.connection.HttpDataService;

import de.greenrobot.event.EventBus;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The session poll while signed in, its expiry and the server clock it keeps. */
@RunWith(RobolectricTestRunner.class)
public class SessionWatchTest {

    private final AppHost mHost = new AppHost();

    /** Records on which thread each TimeEvent arrives, as the app's subscribers receive it. */
    public static class Clock {
        /**
         * Synchronised because events may arrive on any thread, while the test reads the list from
         * its own thread.
         */
        final List<Boolean> onMain = Collections.synchronizedList(new ArrayList<Boolean>());

        public void onEvent(TimeEvent event) {
            // Records true for delivery on the main looper; a single false entry fails the test.
            onMain.add(Looper.myLooper() == Looper.getMainLooper());
        }
    }

    @After
    public void stopPolling() {
        SportTVAPIManager.stopCheckSession();
    }

    @Test
    public void pollKeepsTheServerClockAndMovesTheScheduleDay() throws Exception {
        MainActivity main = mHost.toMainScreen();
        // An old day, as a yyyymmdd int, so any change proves the poll moved it.
        ScheduleManager.getInstance().setCurrentDay(20000101);
        Clock clock = new Clock();
        EventBus.getDefault().register(clock);
        try {
            // A 300 ms interval allows several polls within the loop below.
            SportTVAPIManager.startCheckSession(main.getApplication(), 300);
            long end = System.currentTimeMillis() + 30000;
            // Runs the host 200 ms at a time until three TimeEvents have arrived or 30 seconds
            // have passed.
            while (clock.onMain.size() < 3 && System.currentTimeMillis() < end) {
                mHost.run(200);
            }
        } finally {
            // Unregistered in finally so the shared bus never keeps a test object after a failure.
            EventBus.getDefault().unregister(clock);
        }
        assertTrue("polled " + clock.onMain, clock.onMain.size() >= 3 && !clock.onMain.contains(false));
        // The server's US/Eastern clock, read in its own zone, is the real time.
        long serverTime = CustomData.getCurrentInstance().getServerDate().getTime();
        // The server clock must be within one minute of the device clock.
        assertTrue(Math.abs(serverTime - System.currentTimeMillis()) < 60000);
        LocalDate today = LocalDate.ofInstant(java.time.Instant.ofEpochMilli(serverTime), ZoneId.of("Europe/Lisbon"));
        // The expected day is year*10000 + month*100 + day of the server time in Lisbon, the same
        // yyyymmdd form as the value set above.
        assertEquals(today.getYear() * 10000 + today.getMonthValue() * 100 + today.getDayOfMonth(), ScheduleManager.getInstance().getCurrentDay());
        // Still signed in: the main screen stays.
        assertFalse(main.isFinishing());
        // reached lists the activities the host has seen, in order, and the last one must still be
        // this main screen.
        assertTrue(mHost.reached.get(mHost.reached.size() - 1) == main);
    }

    @Test
    public void expiredSessionShowsAToastAndReturnsToTheLoginScreen() throws Exception {
        MainActivity main = mHost.toMainScreen();
        // The session cookie is gone: the server's poll answers isLoggedIn false.
        HttpDataService.clearCookies(true);
        // A long interval, so the LoginActivity that the test waits up to 30 s for must come from
        // an early poll.
        SportTVAPIManager.startCheckSession(main.getApplication(), 120000);
        mHost.waitFor(LoginActivity.class, 30000);
        assertEquals(main.getString(R.string.SESSION_POLL_TIMEOUT), ShadowToast.getTextOfLatestToast());
        // The main screen finishing shows it was closed on the way to the login screen.
        assertTrue(main.isFinishing());
    }
}
