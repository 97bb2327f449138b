package com.garlavo.android.tracking.core.tracker;

import android.content.Context;
import android.util.Log;

import com.garlavo.android.tracking.core.NLTracking;
import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A tracker registered with {@link NLTracking}. It gets every tracked event, may give an executor
 * for media sessions, and can send requests to its server: each request is an HTTP POST to the
 * server URL with the event in the query and its form params in the body. Requests go out one at
 * a time, in order, off the caller's thread.
 */
public abstract class NLTracker {

    private static final String TAG = "NLTracker";

    private static final ExecutorService DISPATCHER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            final Thread thread = new Thread(r, "NLTracker dispatch");
            thread.setDaemon(true);
            return thread;
        }
    });

    protected final Context mAppContext;

    protected NLTracker(Context context) {
        mAppContext = context.getApplicationContext();
    }

    public Context getAppContext() {
        return mAppContext;
    }

    /**
     * The id {@link NLTracking#getTracker(String)} finds this tracker by.
     */
    public abstract String getId();

    /**
     * Handles an event that {@link NLTracking#track} gives to every tracker.
     */
    public abstract void track(NLTrackingBasicParams params);

    /**
     * @return a new executor for one media session, or null when this tracker tracks no media.
     */
    public NLCollectorExecutor newCollectorExecutor() {
        return null;
    }

    /**
     * @return the URL requests go to, or null when there is none (nothing is sent).
     */
    protected String getServerUrl() {
        return null;
    }

    /**
     * @return values sent with every request of this tracker
     */
    protected Map<String, Object> getTrackingBasicParams() {
        return new HashMap<String, Object>();
    }

    /**
     * A request for the event: the tracker's basic params, then the global params, then the data,
     * later values winning; null values are left out.
     */
    public JSRequest newJSTrack(Map<String, Object> data) {
        final String serverUrl = getServerUrl();
        if (null == serverUrl) {
            return new JSRequest(null);
        }
        final Map<String, Object> values = getTrackingBasicParams();
        values.putAll(NLTracking.getInstance().getGlobalParams().toMap());
        values.putAll(data);
        final StringBuilder url = new StringBuilder(serverUrl);
        char separator = serverUrl.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (null != entry.getValue()) {
                url.append(separator).append(encode(entry.getKey())).append('=').append(encode(String.valueOf(entry.getValue())));
                separator = '&';
            }
        }
        return new JSRequest(url.toString());
    }

    /**
     * A request for a media event.
     */
    public JSRequest newJSTrackMedia(Map<String, Object> data) {
        return newJSTrack(data);
    }

    public void dispatchJSTrack(Map<String, Object> data) {
        dispatchJS(newJSTrack(data));
    }

    /**
     * Posts the request; a request without URL is dropped.
     */
    public void dispatchJS(final JSRequest request) {
        if (null == request.url) {
            return;
        }
        if (NLTracking.getInstance().isDebugMode()) {
            Log.d(TAG, "dispatch " + request.url + " " + request.postParams);
        }
        final String url = request.url;
        final Map<String, String> postParams = request.postParams;
        DISPATCHER.execute(new Runnable() {
            @Override
            public void run() {
                post(url, postParams);
            }
        });
    }

    private static void post(String url, Map<String, String> postParams) {
        final StringBuilder body = new StringBuilder();
        if (null != postParams) {
            for (Map.Entry<String, String> entry : postParams.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            }
        }
        HttpURLConnection connection = null;
        try {
            final byte[] bytes = body.toString().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setFixedLengthStreamingMode(bytes.length);
            final OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            final int code = connection.getResponseCode();
            if (code >= 400) {
                Log.w(TAG, "tracking request refused (" + code + "): " + url);
            }
        } catch (IOException e) {
            Log.w(TAG, "tracking request failed: " + url, e);
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
