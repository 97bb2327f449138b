/*
 * Starts STPlayerActivity with an intent built the way VideosFragment builds one, on Robolectric's
 * ShadowMediaPlayer. Time on the main looper is advanced to move playback along. Every media
 * player created is recorded in mPlayers, so a test can inspect the first one and also one created
 * after a replay. The tests cover playback from loading to the end and replay, the player state
 * across pause, resume and destroy, the error shown for a source that cannot be opened, and the
 * live layout's full-screen toggle.
 */
package com.garlavo.android.sporttv.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlavo.android.sporttv.AppHost;
import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.bean.Tracking;
import com.garlavo.android.sporttv.bean.categorys.ProgramDetail;
import com.garlavo.android.sporttv.ui.player.STMediaRequest;
import com.garlavo.android.sporttv.ui.player.STVideoController;
import com.garlavo.common.parser.CommonParser;
import com.garlavo.framework.application.config.ConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: STPlayerActivity started as VideosFragment starts it, on the
 * device's MediaPlayer (a minute of media, prepared after a second), and the controls
 * CommonVideoController drives.
 */
@RunWith(RobolectricTestRunner.class)
public class STPlayerActivityTest {

    /**
     * Filled by the create listener in creation order; index 0 is the player made when the
     * activity starts.
     */
    private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();

    @Before
    public void setUp() {
        // The AppHost is built before the media shadows are set up and before any activity starts;
        // its instance is not kept.
        new AppHost();
        // Every data source reports 60000 ms of media and takes 1000 ms to prepare, which the
        // idleFor steps below match.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 1000));
        // mPlayers belongs to this test's instance, so each test sees only the players created
        // during it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
    }

    @Test
    public void playsTheProgrammeOffersReplayAtTheEndAndCloses() throws Exception {
        ActivityController<STPlayerActivity> player = Robolectric.buildActivity(STPlayerActivity.class, intentFor("101")).setup();
        STPlayerActivity activity = player.get();
        STVideoController controller = (STVideoController) activity.findViewById(R.id.video_controller);
        View replay = activity.findViewById(R.id.video_play);
        AnimationDrawable loading = (AnimationDrawable) ((ImageView) activity.findViewById(R.id.btn_player_loading)).getDrawable();

        // Full screen is fixed in this player: its toggle and the live-only buttons are hidden.
        assertTrue(controller.isFullScreen());
        assertEquals(View.GONE, activity.findViewById(R.id.m_full_screen).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.back_to_live).getVisibility());
        // The first player's source must be the URL that intentFor put in the request for
        // programme 101.
        assertEquals(DataSource.toDataSource("http://localhost:8765/streams/video/101/vod_wifi.m3u8"), mPlayers.get(0).getDataSource());
        // Preparing: the loading animation runs.
        AppHost.idle();
        // Less than the 1000 ms preparation time has passed, so the player is still loading.
        assertTrue(loading.isRunning());
        assertFalse(controller.isPlaying());

        // Once the 1000 ms preparation is over, playback has started and the loading animation has
        // stopped.
        idleFor(1000);
        assertTrue(controller.isPlaying());
        assertFalse(loading.isRunning());
        assertEquals(View.GONE, replay.getVisibility());

        // Advancing past the 60000 ms duration completes playback, which brings up the replay
        // view.
        idleFor(60000);
        assertFalse(controller.isPlaying());
        assertEquals(View.VISIBLE, replay.getVisibility());

        replay.performClick();
        assertEquals(View.GONE, replay.getVisibility());
        // Replay prepares again, so another 1000 ms must pass. The last created player is the one
        // checked, in case replay made a new one.
        idleFor(1000);
        assertTrue(controller.isPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, mPlayers.get(mPlayers.size() - 1).getState());

        controller.findViewById(R.id.closedBtn).performClick();
        // The close button inside the controller finishes the whole activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playbackFollowsTheActivitysLifecycle() throws Exception {
        ActivityController<STPlayerActivity> player = Robolectric.buildActivity(STPlayerActivity.class, intentFor("102")).setup();
        // Waits out preparation so the player is already STARTED before the lifecycle changes
        // begin.
        idleFor(1000);
        ShadowMediaPlayer media = mPlayers.get(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());

        player.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, media.getState());
        player.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
        // A full teardown leaves the media player in END, the state after it is released.
        player.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, media.getState());
    }

    @Test
    public void aSourceThatCannotBeOpenedShowsTheErrorAndTheLogo() throws Exception {
        // Registered before the activity starts, so the shadow throws this exception when the
        // source for programme 103 is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/streams/video/103/vod_wifi.m3u8"),
                new IOException("Stream not found"));
        STPlayerActivity activity = Robolectric.buildActivity(STPlayerActivity.class, intentFor("103")).setup().get();
        AppHost.idle();

        TextView message = (TextView) activity.findViewById(R.id.m_message_text);
        assertEquals(View.VISIBLE, message.getVisibility());
        // The message shows the exception's toString: its class name followed by its message.
        assertEquals("java.io.IOException: Stream not found", message.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_player_defult_logo).getVisibility());
        assertFalse(((AnimationDrawable) ((ImageView) activity.findViewById(R.id.btn_player_loading)).getDrawable()).isRunning());
    }

    /** The live page's player: its m_full_screen toggle makes the player fill the window and back. */
    @Test
    public void theFullScreenToggleFillsTheWindowAndGoesBack() {
        // A plain Activity hosts fragment_livechannel directly, so the controller's toggle is
        // exercised without the live fragment.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.fragment_livechannel);
        STVideoController controller = (STVideoController) activity.findViewById(R.id.video_controller);
        View toggle = activity.findViewById(R.id.m_full_screen);
        View channels = activity.findViewById(R.id.channels_spinner_block);
        // A player of a set height, with padding of its own, gets both back.
        controller.getLayoutParams().height = 300;
        controller.setPadding(5, 6, 7, 8);

        toggle.performClick();
        assertTrue(controller.isFullScreen());
        assertTrue(toggle.isSelected());
        assertEquals(View.GONE, channels.getVisibility());

        toggle.performClick();
        assertFalse(controller.isFullScreen());
        assertFalse(toggle.isSelected());
        assertEquals(View.VISIBLE, channels.getVisibility());
        // After leaving full screen, the 300 height and the top padding of 6 set before the toggle
        // are back.
        assertEquals(300, controller.getLayoutParams().height);
        assertEquals(6, controller.getPaddingTop());
    }

    /** The intent VideosFragment's ProgramDetailTask starts the player with, for a programme of the feed. */
    private static Intent intentFor(String programId) throws Exception {
        // Fetches the programme detail from the configured feed URL with the id filled in, as the
        // player's caller would. This is a blocking request on the test thread.
        ProgramDetail detail = CommonParser.parse(ConfigManager.getValue("programDetailFeedUrl", null, new String[][]{{"id", programId}}),
                new ProgramDetail());
        STMediaRequest request = new STMediaRequest();
        request.setDataSource("http://localhost:8765/streams/video/" + programId + "/vod_wifi.m3u8");
        request.setDataSourceType(1);
        request.setStreamDescription(detail.getDescription());
        Tracking tracking = new Tracking(Tracking.TRACKING_CATEGORY.VIDEOS);
        // The label is "<id>:<name>", the same format the app gives a VIDEOS tracking entry.
        tracking.setLabel(detail.getId() + ":" + detail.getName());
        request.setTrackingParams(tracking);
        request.setProgramDetail(detail);
        return new Intent(RuntimeEnvironment.getApplication(), STPlayerActivity.class)
                .putExtra(STPlayerActivity.PLAYER_KEY_VIDEOREQUEST, request);
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by millis and runs every task due by then, so playback
        // timing needs no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
