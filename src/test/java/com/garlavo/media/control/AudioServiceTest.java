/*
 * Drives AudioService under Robolectric, where binding is simulated: each test hands the service's
 * binder to the shadow application so a bind to AudioService connects to it. The first test plays
 * a registered fake media source through the global player and counts the prepared and completion
 * callbacks while advancing the main looper's clock. The other two check that a thread waiting in
 * getGlobalPlayer is released both when the connection arrives and when stopService comes before
 * any connection. Waiting threads are daemons joined with a time limit, so a hang fails an
 * assertion instead of stopping the run.
 */
package com.garlavo.media.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioServiceTest {

    /**
     * Only the key under which the shadow media player looks up its media info for this source.
     */
    private static final String URL = "http://localhost:8765/audio/radio.mp3";

    /**
     * Counts of prepared and completion callbacks seen in the first test.
     */
    private int mPrepared;
    private int mCompleted;

    @Test
    public void globalPlayerPreparesAndCompletesASource() {
        // A 2000 ms source with a 100 ms preparation delay; without this entry the shadow player
        // has no media info for the URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(2000, 100));
        final Application app = RuntimeEnvironment.getApplication();
        final AudioService service = Robolectric.setupService(AudioService.class);
        // Without this, Robolectric has no service to connect a bind for AudioService to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(app, AudioService.class)));

        AudioService.startService(app, true);
        // Runs pending main-looper work so the bind's connection is delivered before the global
        // player is asked for.
        shadowOf(Looper.getMainLooper()).idle();
        final AudioControl player = AudioService.getGlobalPlayer();
        player.addOnPreparedListener(new MediaControl.OnPreparedListener() {
            @Override
            public void onPrepared() {
                mPrepared++;
            }
        });
        player.addOnCompletionListener(new MediaControl.OnCompletionListener() {
            @Override
            public void onCompletion() {
                mCompleted++;
            }
        });
        final MediaRequest request = new MediaRequest();
        request.setDataSource(URL);
        player.openMedia(request);

        // 100 ms covers the preparation delay, so prepared fires once and playback is on; 2000 ms
        // more reach the end of the 2000 ms source.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, mPrepared);
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, mCompleted);
        assertFalse(player.isPlaying());
    }

    @Test
    public void aWaitingGetGlobalPlayerLetsTheConnectionArrive() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final IBinder binder = bindableService(app);
        AudioService.startService(app, true);
        final Thread waiter = startGetGlobalPlayer();
        // Spins until the waiter is parked, so the connection is delivered only after
        // getGlobalPlayer has started to wait.
        while (waiter.isAlive() && waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        // The connection callback, as the main thread would deliver it.
        final List<ServiceConnection> connections = shadowOf(app).getBoundServiceConnections();
        // Delivered from a separate thread since the test thread is not running the main looper
        // here; the newest bound connection is taken as the one to notify.
        final Thread connector = new Thread(() -> connections.get(connections.size() - 1)
                .onServiceConnected(new ComponentName(app, AudioService.class), binder));
        connector.setDaemon(true);
        connector.start();
        // The 2 s limit turns a waiter that never wakes into a failed assertion instead of a hung
        // test.
        waiter.join(2000);
        assertFalse(waiter.isAlive());
        AudioService.stopService(app);
    }

    @Test
    public void stopServiceBeforeTheConnectionReleasesGetGlobalPlayer() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        bindableService(app);
        AudioService.startService(app, true);
        // The stop comes before any connection callback, so getGlobalPlayer starts only after it.
        AudioService.stopService(app);
        final Thread waiter = startGetGlobalPlayer();
        waiter.join(2000);
        assertFalse(waiter.isAlive());
    }

    /**
     * Makes the service bindable and ends any global bind an earlier test left.
     */
    private static IBinder bindableService(Application app) {
        final AudioService service = Robolectric.setupService(AudioService.class);
        final IBinder binder = service.onBind(new Intent(app, AudioService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
        AudioService.stopService(app);
        return binder;
    }

    /**
     * Calls getGlobalPlayer on a daemon thread and returns at once, so the test can watch whether
     * that call ever returns.
     */
    private static Thread startGetGlobalPlayer() {
        final Thread waiter = new Thread(AudioService::getGlobalPlayer);
        waiter.setDaemon(true);
        waiter.start();
        return waiter;
    }
}
