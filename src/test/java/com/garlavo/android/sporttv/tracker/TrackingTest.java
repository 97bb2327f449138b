/*
 * Runs the app from a fresh AppHost to the main screen, where the Live tab plays channel 1, and
 * then switches to Videos. It reads two sources: the local server's record of received QoS events
 * and the hits sent by the GA tracker. Both sources keep growing across runs, so the test notes
 * their sizes first and looks only at later entries. QoS events arrive asynchronously, so the test
 * polls for up to 30 seconds until three page events and a playback STOP are in. It then checks
 * their order, the site and channel fields, and the GA screen names.
 */
package com.garlavo.android.sporttv.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioGroup;

import com.garlavo.android.sporttv.AppHost;
import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.ui.activity.MainActivity;
import com.garlavo.android.tracking.core.NLTracking;
import com.garlavo.android.tracking.ga.NLGATracker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Tracking as the app runs it: the trackers TrackingManager registers after the splash
 * (QoS, set up from the server's config, and GA) get the page events of the fragments, and the
 * live channel's playback reaches the stub server's QoS collector through the player's analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * Only these page names are counted, in both the QoS check and the GA check; pages of other
     * fragments are ignored.
     */
    private static final List<String> PAGES = Arrays.asList("Watch Live", "Videos");

    @Test
    public void pageViewsAndPlaybackReachTheTrackers() throws Exception {
        AppHost host = new AppHost();
        // The sizes are taken before any navigation and mark where this test's events begin, so
        // events already recorded are skipped.
        int qosFrom = qosEvents().size();
        int gaFrom = gaHits().size();
        // The main screen opens on the Live tab, which plays channel 1; then the user goes to Videos.
        MainActivity main = host.toMainScreen();
        // Gives the Live tab time to start channel 1 before the user switches away.
        host.run(2000);
        ((RadioGroup) main.findViewById(R.id.main_tabs)).getChildAt(1).performClick();
        host.run(1000);

        List<String> pages = new ArrayList<>();
        List<String> playback = new ArrayList<>();
        JSONObject liveStop = null;
        long end = System.currentTimeMillis() + 30000;
        // The loop ends when at least three page events and a STOP playback event have been seen,
        // or after 30 seconds. On timeout, the asserts below fail with whatever was gathered.
        while (System.currentTimeMillis() < end && (pages.size() < 3 || !playback.contains("STOP"))) {
            Thread.sleep(200);
            // Both lists are rebuilt each round because qosEvents returns the full list every
            // time, not just new events.
            pages.clear();
            playback.clear();
            List<JSONObject> events = qosEvents();
            for (JSONObject event : events.subList(qosFrom, events.size())) {
                String action = event.optString("_trackAction", null);
                if ("PAGE".equals(event.optString("_trackType")) && PAGES.contains(event.optString("pageName"))) {
                    pages.add(action + " " + event.getString("pageName"));
                    assertEquals("sporttv", event.optString("siteID"));
                    if ("STOP".equals(action)) {
                        liveStop = event;
                    }
                } else if ("VIDEO".equals(event.optString("_trackType")) && "1".equals(event.optString("id"))) {
                    // The label is _mediaAction if present, else _trackCategory, else the track
                    // action. For example, an event with no _mediaAction and a _trackCategory of
                    // "METADATA" adds "METADATA".
                    playback.add(event.optString("_mediaAction", event.optString("_trackCategory", action)));
                    assertEquals("Sport TV 1", event.optString("channelName"));
                    assertTrue(event.optString("ppt").startsWith("http://localhost:8765/streams/channel/1/"));
                }
            }
        }
        assertEquals(Arrays.asList("START Watch Live", "STOP Watch Live", "START Videos"), pages);
        // The page assert above guarantees a "STOP Watch Live" event, so liveStop is that event
        // here. It must carry how long the page was shown.
        assertTrue(liveStop.has("_pageViewDuration"));
        assertEquals(Arrays.asList("START", "METADATA", "PLAY", "PAUSE", "STOP"), playback);

        List<String> screens = new ArrayList<>();
        List<Map<String, String>> hits = gaHits();
        for (Map<String, String> hit : hits.subList(gaFrom, hits.size())) {
            // A GA hit is a map keyed by parameter name, and &cd holds the screen name.
            if (PAGES.contains(hit.get("&cd"))) {
                screens.add(hit.get("&cd"));
                assertEquals("UA-00000000-1", hit.get("&tid"));
            }
        }
        assertEquals(PAGES, screens);
    }

    /** What the GA stand-in recorded; nothing before the splash registers the GA tracker. */
    private static List<Map<String, String>> gaHits() {
        NLGATracker ga = (NLGATracker) NLTracking.getInstance().getTracker(NLGATracker.ID);
        // An empty list for a missing tracker makes gaFrom 0, so every hit sent after registration
        // is counted.
        return ga == null ? Collections.<Map<String, String>>emptyList() : ga.getGoogleTracker().getSentHits();
    }

    private static List<JSONObject> qosEvents() throws Exception {
        // The server answers with a JSON array of every event it has received; try-with-resources
        // closes the stream even when parsing fails.
        try (InputStream in = new URL("http://localhost:8765/qos/received").openStream()) {
            JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<JSONObject> events = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                events.add(array.getJSONObject(i));
            }
            return events;
        }
    }
}
