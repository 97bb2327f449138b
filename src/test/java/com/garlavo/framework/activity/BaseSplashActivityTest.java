/*
 * Runs a BaseSplashActivity subclass under TestApplication. It checks message routing between a
 * worker and the main thread, config publishing, one-time initialization and the timed switch to
 * the home screen. The splash sends message 1 to the worker, which answers with message 2 to the
 * main thread. There config is published and initialization is announced twice.
 */
package com.garlavo.framework.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import com.garlavo.framework.TestApplication;
import com.garlavo.framework.application.config.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class BaseSplashActivityTest {

    public static class HomeActivity extends Activity {
    }

    /** Loads on the worker, then ends the splash twice from the main thread. */
    public static class TestSplashActivity extends BaseSplashActivity {
        /**
         * Synchronized because the worker and the main thread both append to it.
         */
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        int homeOpened;

        @Override
        protected void onCreate() {
            // false routes message 1 off the main thread, as the first log entry shows.
            sendEmptyMessage(1, false);
        }

        @Override
        public void handleMessage(Message msg, boolean inMain) {
            boolean onMain = Looper.myLooper() == Looper.getMainLooper();
            log.add(msg.what + " " + inMain + " " + onMain + " " + msg.obj);
            if (!inMain) {
                // Sends the device id as message 2's payload, to be handled on the main thread.
                sendMessage(2, getUniqueDeviceId(), true);
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("timezone", "UTC");
                // The published params are readable through ConfigManager at once, logged as the
                // third entry.
                notifyServerConfigLoaded(params);
                log.add(ConfigManager.getValue("timezone"));
                // Called twice so the test can check that onInitialized still runs once.
                notifyInitialized();
                notifyInitialized();
            }
        }

        @Override
        protected void openHomeActivity() {
            homeOpened++;
            startActivity(new Intent(this, HomeActivity.class));
        }

        @Override
        protected long getSplashTotalTime() {
            return 3000;
        }
    }

    @Test
    public void messagesReachWorkerAndMainThenHomeOpensOnceAfterTheSplashTime() throws Exception {
        TestSplashActivity splash = Robolectric.buildActivity(TestSplashActivity.class).setup().get();
        long end = System.currentTimeMillis() + 5000;
        // Waits up to five real seconds for three entries, idling the main looper so main-thread
        // messages run.
        while (splash.log.size() < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(3, splash.log.size());
        String deviceId = splash.getUniqueDeviceId();
        assertFalse(deviceId.isEmpty());
        assertEquals("1 false false null", splash.log.get(0));
        assertEquals("2 true true " + deviceId, splash.log.get(1));
        assertEquals("UTC", splash.log.get(2));

        TestApplication application = (TestApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, application.initializedCount);
        assertTrue(application.initializedOnMain);

        // After 2900 ms more of looper time home has not opened; 200 ms later it has opened once
        // and the splash is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(0, splash.homeOpened);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, splash.homeOpened);
        assertTrue(splash.isFinishing());
        // The start request is read from the application's shadow.
        Intent next = shadowOf(application).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        // Five more seconds bring no second opening and no second initialization despite the
        // repeated notifyInitialized.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(1, splash.homeOpened);
        assertEquals(1, application.initializedCount);
    }
}
