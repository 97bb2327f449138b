package com.garlavo.media.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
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

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioServiceTest {

    private static final String URL = "http://localhost:8765/audio/radio.mp3";

    private int mPrepared;
    private int mCompleted;

    @Test
    public void globalPlayerPreparesAndCompletesASource() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(2000, 100));
        final Application app = RuntimeEnvironment.getApplication();
        final AudioService service = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(app, AudioService.class)));

        AudioService.startService(app, true);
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

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, mPrepared);
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, mCompleted);
        assertFalse(player.isPlaying());
    }
}
