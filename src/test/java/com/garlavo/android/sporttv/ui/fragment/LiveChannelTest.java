/*
 * Robolectric tests of the live page on phone and tablet, reached through AppHost.toMainScreen.
 * setUp hooks the platform: the ShadowMediaPlayer create listener records every player in players,
 * its media info provider gives each stream MEDIA_MS of length and makes the next failing streams
 * error after 1000 ms, and a default ResponseCache records every requested URL and can block one
 * channel detail request until release is counted down. Tests poll with await, which runs the host
 * in steps of 100 until a condition holds or 60 seconds pass; awaitPlaying moves seen forward so
 * each call waits for a newer player. Guide checks read rows as the adapter draws them and find
 * the on-air row by its background drawable.
 */
package com.garlavo.android.sporttv.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garlavo.android.sporttv.AppHost;
import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.application.CustomData;
import com.garlavo.android.sporttv.bean.channels.Channel;
import com.garlavo.android.sporttv.bean.epg.Program;
import com.garlavo.android.sporttv.ui.activity.MainActivity;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/**
 * Live page, phone and tablet, from the main screen after a sign-in, against the stub
 * server: the stream each channel's publish point gives plays on the device's player, the
 * channel's guide (yesterday and today, the programme on air highlighted, polled), channel
 * switch, cameras, full screen, replay and back to live, and why a channel does not play.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveChannelTest {

    /**
     * Thirty minutes in milliseconds; idling the main looper by this much plays any stream to its
     * end.
     */
    private static final int MEDIA_MS = 30 * 60 * 1000;

    /**
     * Players and requests are added on whatever thread creates the player or makes the request
     * while the test thread reads them, hence copy-on-write lists.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    /** Every URL the app's HTTP client asks for. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** How many streams still fail on the device's player as soon as they start. */
    private int failing;
    /** Set: the next channel detail request waits for release (a live load still pending). */
    private volatile boolean holdNext;
    /**
     * Set by the blocked request thread once it is waiting, so the test knows the live load is
     * pending; volatile because it is written on that thread.
     */
    private volatile boolean holding;
    /**
     * Counted down once: after that, no request waits on it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * How many players the test has already seen; awaitPlaying waits for players.size() to pass
     * it, so only a newly created player counts.
     */
    private int seen;
    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() {
        host = new AppHost();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0);
            // Each stream start asks for media info once, so with failing = 1 the first stream
            // errors at 1000 ms and later ones play normally.
            if (failing > 0) {
                failing--;
                info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                requests.add(uri.toString());
                // holdNext is cleared before waiting, so only the first channel detail request
                // after it is set is held.
                if (holdNext && uri.getPath().equals("/feeds/channel.xml")) {
                    holdNext = false;
                    holding = true;
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                // Returning null means no cached response, so the request goes on to the server as
                // usual.
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
    }

    @After
    public void tearDown() {
        // Frees a request thread still blocked in get, and removes the process-wide cache hook.
        release.countDown();
        ResponseCache.setDefault(null);
    }

    @Test
    public void phonePlaysPausesSwitchesChannelAndWatchesAgain() throws Exception {
        openLive();
        assertOnAirHighlighted("SPORT TV 1");
        // Clearing first means only requests made during the 60 seconds idled below count, so the
        // guide poll seen is a new one.
        requests.clear();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        await("guide polled", () -> requests.stream().anyMatch(url -> url.contains("/feeds/epg/sporttv1/")));

        click(R.id.live_channel_pause);
        assertEquals(State.PAUSED, last().getState());
        assertEquals(View.VISIBLE, view(R.id.live_channel_resume).getVisibility());
        click(R.id.live_channel_resume);
        assertEquals(State.STARTED, last().getState());

        // Full screen: the player alone, with the cameras; back leaves it.
        assertEquals(View.GONE, view(R.id.cameras_content).getVisibility());
        // Full screen hides the tabs and shows the cameras.
        click(R.id.m_full_screen);
        assertEquals(View.GONE, view(R.id.main_tabs).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.cameras_content).getVisibility());
        // The second camera plays channel 11's stream.
        cameras(1);
        awaitPlaying("/streams/channel/11/live_");
        // Back leaves full screen without finishing the activity.
        main.onBackPressed();
        assertEquals(View.VISIBLE, view(R.id.main_tabs).getVisibility());
        assertFalse(main.isFinishing());

        pickFromPopup("2");
        awaitPlaying("/streams/channel/2/live_");
        assertOnAirHighlighted("SPORT TV 2");

        // The stream ends: the watch-again panel replaces the player; a tap plays the channel again.
        ShadowLooper.idleMainLooper(MEDIA_MS, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, view(R.id.watch_over_panel).getVisibility());
        assertEquals(View.GONE, view(R.id.videoView).getVisibility());
        click(R.id.watch_over_panel);
        awaitPlaying("/streams/channel/2/live_");
        assertEquals(View.GONE, view(R.id.watch_over_panel).getVisibility());
    }

    @Test
    public void phoneTellsWhyAChannelDoesNotPlayAndRetries() throws Exception {
        // The first stream fails on the player, so the main screen opens on the error message.
        failing = 1;
        main = host.toMainScreen();
        await("player error", () -> view(R.id.m_message_text).getVisibility() == View.VISIBLE);
        // Counting the players now makes the retry wait for a new one.
        seen = players.size();
        click(R.id.btn_player_loading);
        awaitPlaying("/streams/channel/1/live_");
        assertEquals(View.GONE, view(R.id.m_message_text).getVisibility());

        // Channels 4, 5 and 3 each show a different reason instead of playing, and none of them
        // creates a player, as checked at the end.
        pickFromPopup("4");
        awaitMessage(R.string.COMMON_DIALOG_MESSAGE_PROGRAM_FAILEDGET);
        pickFromPopup("5");
        awaitMessage(R.string.NOACCESS_FOR_CONTENT);
        // Channel 5 is refused, and its guide stays empty.
        assertEquals(0, guide().getAdapter().getCount());
        pickFromPopup("3");
        awaitMessage(R.string.PROGRAM_DETAIL_NO_AVAILABLE);
        assertEquals(seen, players.size());
        // The last player is ended, not left playing an earlier channel.
        assertEquals(State.END, last().getState());
    }

    @Test
    public void phoneChannelPopupOpenWhileTheScreenIsRebuiltKeepsItsChannels() throws Exception {
        openLive();
        click(R.id.channels_spinner_block);
        // Rebuilds the activity while the popup is open; the popup restored with it must still
        // list four channels.
        main = (MainActivity) host.recreate(main);
        host.run(500);
        // The popup is looked up in every page's child fragments, whichever page restored it.
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            DialogFragment popup = (DialogFragment) page.getChildFragmentManager().findFragmentByTag("channel spinner");
            if (popup != null && popup.getDialog() != null) {
                assertEquals(4, ((ListView) popup.getDialog().findViewById(R.id.channels_list)).getCount());
            }
        }
    }

    @Test
    public void phoneReplaysAnEndedProgrammeAndGoesBackToLive() throws Exception {
        openLive();
        replayAndBackToLive();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletSwitchesTabsWithCamerasStatsAndSchedule() throws Exception {
        openLive();
        assertOnAirHighlighted("SPORT TV 1");
        ViewGroup tabs = (ViewGroup) ((ViewGroup) view(R.id.channels_group_scroll_view)).getChildAt(0);
        // One tab per channel: five.
        assertEquals(5, tabs.getChildCount());
        tabs.getChildAt(1).performClick();
        awaitPlaying("/streams/channel/2/live_");
        assertOnAirHighlighted("SPORT TV 2");
        // The selected tab is drawn black and the others white.
        assertEquals(Color.BLACK, ((ColorDrawable) tabs.getChildAt(1).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) tabs.getChildAt(0).getBackground()).getColor());

        cameras(2);
        // The third camera plays channel 12's stream.
        awaitPlaying("/streams/channel/12/live_");

        click(R.id.open_stats);
        assertEquals(View.VISIBLE, view(R.id.stats_panel).getVisibility());
        // The stats page loaded carries the selected channel's id.
        assertEquals("http://localhost:8765/pages/stats.html?id=2", shadowOf((WebView) view(R.id.channels_stats)).getLastLoadedUrl());
        click(R.id.close_stats);
        assertEquals(View.GONE, view(R.id.stats_panel).getVisibility());

        click(R.id.m_full_screen);
        assertEquals(View.GONE, view(R.id.main_tabs).getVisibility());
        main.onBackPressed();
        assertEquals(View.VISIBLE, view(R.id.main_tabs).getVisibility());

        click(R.id.goto_schedule);
        host.run(500);
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertEquals(ScheduleFragmentTablet.class, page.getClass());
        // The schedule opens for the channel being watched, passed as an argument.
        assertEquals("2", page.getArguments().getString("com.garlavo.android.sporttv.ui.fragment.ScheduleFragment.channelId"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletReplaysAnEndedProgrammeAndGoesBackToLive() throws Exception {
        openLive();
        // The programme on air is no replay: a tap on it opens nothing.
        int onAir = highlighted();
        // Tapping the programme on air must start no player, so seen stays equal to
        // players.size().
        guide().performItemClick(null, onAir, onAir);
        host.run(1000);
        assertEquals(seen, players.size());
        replayAndBackToLive();
        // Stats hidden during the replay show again once back on live.
        assertEquals(View.VISIBLE, view(R.id.open_stats).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletKeepsAReplayPickedWhileLiveLoadsIgnoresTheOldGuideAndOpensWithNoChannels() throws Exception {
        openLive();
        // Back to live still loads the channel when a past programme is picked: the replay stays.
        holdNext = true;
        // This click's channel detail request is held by the cache hook until release.
        click(R.id.back_to_live);
        await("live load pending", () -> holding);
        // lastReplayable scans the rows before the on-air one and returns the last with the replay
        // mark.
        int past = lastReplayable(highlighted());
        guide().performItemClick(null, past, past);
        awaitPlaying("/streams/channel/1/dvr_");
        // Lets the held live load finish; no new player afterwards means it did not replace the
        // replay.
        release.countDown();
        host.run(2000);
        assertEquals(seen, players.size());

        // A tap on the old channel's guide, before the new channel's comes, opens nothing.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) view(R.id.channels_group_scroll_view)).getChildAt(0);
        // Switching to channel 2 starts its load while the guide still shows channel 1's rows.
        tabs.getChildAt(1).performClick();
        // This tap on an old row must start no replay; awaitPlaying then requires the newest
        // player to play channel 2 live.
        guide().performItemClick(null, past, past);
        awaitPlaying("/streams/channel/2/live_");

        // With no channels the page still opens.
        CustomData.getCurrentInstance().getChannels().setChannel(new Channel[0]);
        ((RadioGroup) view(R.id.main_tabs)).getChildAt(1).performClick();
        // Leaving the live tab and coming back rebuilds the page with the emptied channel list.
        host.run(500);
        ((RadioGroup) view(R.id.main_tabs)).getChildAt(0).performClick();
        host.run(500);
        assertEquals(LiveChannelFragment_Tablet.class, main.getSupportFragmentManager().findFragmentById(R.id.main_content).getClass());
    }

    /** The last programme before that row that shows the replay mark. */
    private int lastReplayable(int before) {
        // Stays -1 when no earlier row shows the mark, which fails the assertion below; for
        // example before = 5 with marks on rows 1 and 3 returns 3.
        int past = -1;
        for (int i = 0; i < before; i++) {
            if (row(i).findViewById(R.id.iv_replay).getVisibility() == View.VISIBLE) {
                past = i;
            }
        }
        assertTrue("no programme to replay before " + before, past >= 0);
        return past;
    }

    /**
     * Replays the last programme that shows the replay mark (today's, or yesterday's last one just
     * after midnight), then goes back to live.
     */
    private void replayAndBackToLive() {
        // The on-air row is kept so the highlight can be checked to come back to it after the
        // return to live.
        int onAir = highlighted();
        int past = lastReplayable(onAir);
        Program programme = (Program) guide().getAdapter().getItem(past);
        long start = programme.getStartDate().getTime();
        guide().performItemClick(null, past, past);
        String dvr = awaitPlaying("/streams/channel/1/dvr_");
        // The end is start plus the duration times 60000, so getD is in minutes; for example start
        // 1000 and getD 45 gives end=2701000.
        assertTrue(dvr, dvr.endsWith("?start=" + start + "&end=" + (start + programme.getD() * 60000L)));
        // During a replay the replayed row takes the highlight, back-to-live shows and stats hide.
        assertEquals(past, highlighted());
        assertEquals(View.VISIBLE, view(R.id.back_to_live).getVisibility());
        assertEquals(View.GONE, view(R.id.open_stats).getVisibility());

        click(R.id.back_to_live);
        awaitPlaying("/streams/channel/1/live_");
        assertEquals(View.GONE, view(R.id.back_to_live).getVisibility());
        // Back on live, the highlight returns to the programme on air.
        assertEquals(onAir, highlighted());
    }

    private void openLive() throws Exception {
        main = host.toMainScreen();
        awaitPlaying("/streams/channel/1/live_");
        // Waits for both an adapter and a highlighted row, so the on-air programme is known before
        // a test starts.
        await("guide", () -> guide().getAdapter() != null && highlighted() >= 0);
    }

    /** The guide shows the channel's programmes with the one on air (the director's eye) highlighted. */
    private void assertOnAirHighlighted(String channel) {
        await("guide of " + channel, () -> {
            int onAir = highlighted();
            // The channel-name check keeps a guide still showing the previous channel from meeting
            // the condition.
            return onAir >= 0 && row(onAir).findViewById(R.id.director_eye).getVisibility() == View.VISIBLE && hasTitle(channel);
        });
    }

    private boolean hasTitle(String part) {
        for (int i = 0; i < guide().getAdapter().getCount(); i++) {
            if (title(i).contains(part)) {
                return true;
            }
        }
        return false;
    }

    private AdapterView<?> guide() {
        return (AdapterView<?>) view(R.id.schedule_list);
    }

    /** The guide row as the app draws it. */
    private View row(int position) {
        // A null convertView makes the adapter build a fresh row, so what is read does not depend
        // on recycled views.
        return guide().getAdapter().getView(position, null, guide());
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    /**
     * Returns the first row whose background came from the current-programme drawable, or -1 if
     * there is no adapter yet or no such row.
     */
    private int highlighted() {
        for (int i = 0; guide().getAdapter() != null && i < guide().getAdapter().getCount(); i++) {
            // The highlight is found through the resource the background was built from, since the
            // drawable itself cannot be compared.
            if (shadowOf(row(i).getBackground()).getCreatedFromResId() == R.drawable.bg_live_channels_epg_current) {
                return i;
            }
        }
        return -1;
    }

    private void cameras(int position) {
        RadioGroup cameras = (RadioGroup) view(R.id.cameras_group);
        assertEquals(View.VISIBLE, cameras.getVisibility());
        // The first camera is always the principal one; position counts from it.
        assertEquals("Principal", ((TextView) cameras.getChildAt(0)).getText().toString());
        cameras.getChildAt(position).performClick();
    }

    /** Opens the channel popup and picks the channel. */
    private void pickFromPopup(String id) {
        click(R.id.channels_spinner_block);
        Fragment live = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The popup is a child of the live fragment, found by its tag.
        DialogFragment popup = (DialogFragment) live.getChildFragmentManager().findFragmentByTag("channel spinner");
        ListView list = (ListView) popup.getDialog().findViewById(R.id.channels_list);
        // Every row whose channel id matches is clicked; an id not in the list clicks nothing.
        for (int i = 0; i < list.getCount(); i++) {
            if (((Channel) list.getItemAtPosition(i)).getId().equals(id)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        AppHost.idle();
    }

    /** Waits for a new player that plays a stream whose URL contains part; returns the URL. */
    private String awaitPlaying(String part) {
        // A match needs a player newer than seen, started, with the given part in its source URI.
        await("playing " + part, () -> players.size() > seen && last().getState() == State.STARTED
                && String.valueOf(last().getSourceUri()).contains(part));
        seen = players.size();
        return String.valueOf(last().getSourceUri());
    }

    private void awaitMessage(int message) {
        String text = main.getString(message);
        await(text, () -> view(R.id.m_message_text).getVisibility() == View.VISIBLE
                && text.equals(((TextView) view(R.id.m_message_text)).getText().toString()));
    }

    private void await(String what, BooleanSupplier done) {
        // Times out after 60 seconds of wall-clock time, failing with the name of what was
        // awaited.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            host.run(100);
        }
    }

    private ShadowMediaPlayer last() {
        return players.get(players.size() - 1);
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Runs the posted work so the click's effects are visible to the next check.
        AppHost.idle();
    }
}
