/*
 * Starts a local HTTP server whose /qos handler merges the query and form-body parameters with the
 * request method into one map and queues it, then feeds media events into a collector and reads
 * the posted events back in order. setUp initialises NLTracking with an error-severity map, builds
 * an NLQoSTracker pointed at that server and registers it, keeping the app's own QoS tracker so
 * tearDown can register it again. The collector belongs to a live programme with a fixed id, name
 * and stream. next waits up to 10 s for each event, so each assertion follows the order the
 * tracker sends in.
 */
package com.garlavo.android.tracking.qos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.garlavo.android.tracking.core.NLPlayerInfoProvider;
import com.garlavo.android.tracking.core.NLTracking;
import com.garlavo.android.tracking.core.assist.BaseMediaCollector;
import com.garlavo.android.tracking.core.param.media.NLTrackingMediaProgramParams;
import com.garlavo.android.tracking.core.tracker.NLTracker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * QoS events of a media session, from the collector through QoSMediaExecutor to a local QoS
 * server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QoSMediaTrackingTest {

    /**
     * Publish point of the programme; it must come back as the ppt parameter.
     */
    private static final String STREAM = "http://localhost/vod/match.m3u8";

    /**
     * Filled on the server's handler thread and read on the test thread; the blocking queue
     * carries events between them.
     */
    private final BlockingQueue<Map<String, String>> mReceived = new LinkedBlockingQueue<Map<String, String>>();
    private HttpServer mServer;
    private NLQoSTracker mTracker;
    private BaseMediaCollector mCollector;
    /** The app's QoS tracker (registered by an earlier start in this JVM), put back after the test. */
    private NLTracker mAppTracker;

    /**
     * Fixed player values; the 2048 bytes loaded must show up in the PLAY event.
     */
    private final NLPlayerInfoProvider mPlayer = new NLPlayerInfoProvider() {
        public String getPlayerName() {
            return "test";
        }

        public long getCurrentPosition() {
            return 0;
        }

        public long getBytesLoaded() {
            return 2048;
        }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which the builder reads back from the server's
        // address.
        mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mServer.createContext("/qos", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The query is parsed first and the body merged over it, so a key in both keeps
                // the body's value.
                final Map<String, String> event = parse(exchange.getRequestURI().getRawQuery());
                event.putAll(parse(new String(readAll(exchange.getRequestBody()), "UTF-8")));
                event.put("method", exchange.getRequestMethod());
                mReceived.add(event);
                // 204 with length -1 sends no body; closing ends the exchange so the tracker's
                // request completes.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            }
        });
        mServer.start();

        final Application app = RuntimeEnvironment.getApplication();
        // a video error 100 is set to severity 3, beyond the level that is tracked.
        NLTracking.init(app, Collections.singletonMap("100", 3));
        mTracker = new NLQoSTracker.Builder(app)
                .setServerUrl("http://localhost:" + mServer.getAddress().getPort() + "/qos")
                .setAppHBInterval(30 * 1000)
                .setSiteId("7")
                .setProductId("1")
                .build();
        // Read before addTracker so tearDown can put the app's tracker back; it is null if no
        // earlier start registered one.
        mAppTracker = NLTracking.getInstance().getTracker(NLQoSTracker.ID);
        NLTracking.getInstance().addTracker(mTracker);
        // _mediaStatus LIVE is put as a plain parameter next to the id, name and publish point.
        mCollector = NLTracking.getInstance().getMediaAnalytics(new NLTrackingMediaProgramParams()
                .setId("42").setName("Match").setPublishPoint(STREAM).put("_mediaStatus", "LIVE"));
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        // Only a tracker that existed before the test is restored.
        if (null != mAppTracker) {
            NLTracking.getInstance().addTracker(mAppTracker);
        }
    }

    @Test
    public void sessionStartPostsStartThenMetadata() throws Exception {
        // Starting the session alone must post two events.
        mCollector.onSessionStart(mPlayer);

        final Map<String, String> start = next();
        assertEquals("POST", start.get("method"));
        assertEquals("VIDEO", start.get("_trackType"));
        assertEquals("START", start.get("_trackAction"));
        assertNull(start.get("_trackCategory"));
        assertEquals(STREAM, start.get("ppt"));
        assertEquals("42", start.get("id"));
        assertEquals("7", start.get("siteID"));
        assertEquals("1", start.get("productID"));
        // The metadata event carries a category instead of an action and shares the start event's
        // session id.
        final Map<String, String> metadata = next();
        assertEquals("METADATA", metadata.get("_trackCategory"));
        assertNull(metadata.get("_trackAction"));
        assertEquals(start.get("_sessionID"), metadata.get("_sessionID"));
    }

    @Test
    public void onlyTheFirstCompletionPostsAStop() throws Exception {
        mCollector.onSessionStart(mPlayer);
        mCollector.onPrepared("1", 60000);
        mCollector.onCompletion();
        mCollector.onCompletion();
        mCollector.onSessionEnd();
        mTracker.dispatchJSTrack(Collections.<String, Object>singletonMap("marker", "end"));

        // The two skipped events are the start and the metadata.
        next();
        next();
        final Map<String, String> play = next();
        assertEquals("PLAY", play.get("_mediaAction"));
        // Stream type 1 comes from onPrepared("1", 60000), and PLAY is message 1 of the session.
        assertEquals("1", play.get("streamType"));
        assertEquals("1", play.get("_msgID"));
        assertEquals("2048", play.get("bytesLoaded"));
        // The second completion adds nothing: STOP is message 2, and the next event is the marker
        // dispatched after the session ended.
        final Map<String, String> stop = next();
        assertEquals("STOP", stop.get("_mediaAction"));
        assertEquals("2", stop.get("_msgID"));
        assertEquals("end", next().get("marker"));
    }

    @Test
    public void errorsAfterPrepareAreShiftedAndErrorsBeyondTheTrackLevelAreDropped() throws Exception {
        mCollector.onSessionStart(mPlayer);
        // Code 100 maps to severity 3 in the init map, beyond the tracked level, so this error
        // posts nothing.
        mCollector.onError("100|Media server died");
        mCollector.onPrepared("0", 0);
        // Sent after onPrepared, this code 1 arrives as 21.
        mCollector.onError("1|Playback error (1, -1004)");

        next();
        next();
        assertEquals("PLAY", next().get("_mediaAction"));
        final Map<String, String> error = next();
        assertEquals("ERROR", error.get("_mediaAction"));
        // Of the queued events, only the later error comes after PLAY, carrying the shifted code
        // and the text after the bar.
        assertEquals("21", error.get("errorCode"));
        assertEquals("2", error.get("errorSeverity"));
        assertEquals("Playback error (1, -1004)", error.get("errorMsg"));
        // Nothing more arrives within 300 ms, so the dropped error was never sent late.
        assertNull(mReceived.poll(300, TimeUnit.MILLISECONDS));
    }

    private Map<String, String> next() throws InterruptedException {
        // Ten seconds per event covers the tracker's background posting.
        final Map<String, String> event = mReceived.poll(10, TimeUnit.SECONDS);
        assertNotNull("no QoS event arrived", event);
        return event;
    }

    /**
     * Splits a form string on each ampersand and each pair on its first equals sign, URL-decoding
     * key and value as UTF-8; null or empty input gives an empty map.
     */
    private static Map<String, String> parse(String form) throws IOException {
        final Map<String, String> values = new HashMap<String, String>();
        if (null != form && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                final int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    /**
     * Reads until read returns no more bytes, gathering the whole request body in memory.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
