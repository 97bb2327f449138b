/*
 * Plays one media at a time on a platform MediaPlayer, acting as that player's own prepared,
 * completion, error and info listener and turning those callbacks into MediaControl listener
 * calls. openMedia releases the previous player, builds a new one, applies the stored display and
 * merged headers, and prepares it asynchronously; onPrepared then starts playback unless a pause
 * came first. Three flags record prepared, paused and completed state, and releaseMedia resets all
 * of them along with the player, so every opened media starts from the same state. Failures of
 * opening or of playback go through fail, which frees the player before reporting.
 */
package com.garlavo.media.control;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A {@link MediaControl} on the platform's {@link MediaPlayer}. Each openMedia uses a new
 * MediaPlayer, and releaseMedia frees it.
 */
class SystemMediaPlayer implements MediaControl, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    private static final String TAG = "SystemMediaPlayer";

    private final Context mContext;

    /**
     * Copy-on-write lists let a listener add or remove listeners while a callback is being
     * dispatched over the same list.
     */
    private final List<OnPreparedListener> mPreparedListeners = new CopyOnWriteArrayList<OnPreparedListener>();
    private final List<OnErrorListener> mErrorListeners = new CopyOnWriteArrayList<OnErrorListener>();
    private final List<OnCompletionListener> mCompletionListeners = new CopyOnWriteArrayList<OnCompletionListener>();
    private final List<OnBufferingListener> mBufferingListeners = new CopyOnWriteArrayList<OnBufferingListener>();

    private MediaPlayer mPlayer;
    /**
     * Kept so that a display set before openMedia is applied to each new player.
     */
    private SurfaceHolder mDisplay;
    private Map<String, String> mHeaders;

    /**
     * True only between onPrepared and the next release, which also nulls mPlayer. A true value
     * therefore implies mPlayer is set, so the methods that call mPlayer check only this flag.
     */
    private boolean mPrepared;
    private boolean mPaused;
    /**
     * Keeps resumeMedia from restarting a media that has played to its end.
     */
    private boolean mCompleted;

    SystemMediaPlayer(Context context) {
        // The application context keeps the player from holding on to an Activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public void openMedia(MediaRequest request) {
        // Releasing first also resets the flags, so a pause or completion of the earlier media
        // does not carry over.
        releaseMedia();
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        if (null != mDisplay) {
            mPlayer.setDisplay(mDisplay);
        }

        // Control-wide headers go in first and the request's after, so a request key wins: control
        // {A:1, B:2} with request {B:3} sends {A:1, B:3}.
        final Map<String, String> headers = new HashMap<String, String>();
        if (null != mHeaders) {
            headers.putAll(mHeaders);
        }
        if (null != request.getRequestHeaders()) {
            headers.putAll(request.getRequestHeaders());
        }
        if (MediaLog.isLoggingEnabled()) {
            MediaLog.d(TAG, "open " + request.getDataSource());
        }
        try {
            mPlayer.setDataSource(mContext, Uri.parse(request.getDataSource()), headers);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            // the source cannot be opened: reported like an error of the player.
            fail(MediaPlayer.MEDIA_ERROR_UNKNOWN, e.toString());
        }
    }

    @Override
    public void pauseMedia() {
        // Recorded even before the media is prepared, so onPrepared will not start it.
        mPaused = true;
        if (mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    @Override
    public void resumeMedia() {
        mPaused = false;
        if (mPrepared && !mCompleted && !mPlayer.isPlaying()) {
            mPlayer.start();
        }
    }

    @Override
    public void releaseMedia() {
        if (null != mPlayer) {
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
        mPaused = false;
        mCompleted = false;
    }

    @Override
    public void destroy() {
        releaseMedia();
        mPreparedListeners.clear();
        mErrorListeners.clear();
        mCompletionListeners.clear();
        mBufferingListeners.clear();
    }

    @Override
    public boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    @Override
    public long getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        return mPrepared ? mPlayer.getDuration() : 0;
    }

    @Override
    public void setRequestHeaders(Map<String, String> headers) {
        // Used from the next openMedia on; a player already open keeps the headers it was given.
        mHeaders = headers;
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        mDisplay = holder;
        if (null != mPlayer) {
            mPlayer.setDisplay(holder);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        // Prepared listeners are told in both cases, so a paused media still reports that it is
        // ready.
        if (!mPaused) {
            mp.start();
        }
        for (OnPreparedListener listener : mPreparedListeners) {
            listener.onPrepared();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mCompleted = true;
        for (OnCompletionListener listener : mCompletionListeners) {
            listener.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(what, "Playback error (" + what + ", " + extra + ")");
        // handled: the player does not report a completion after it.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Only buffering start and end are consumed, each turned into one onBuffering call; other
        // info codes return false.
        if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what || MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
            final boolean buffering = MediaPlayer.MEDIA_INFO_BUFFERING_START == what;
            for (OnBufferingListener listener : mBufferingListeners) {
                listener.onBuffering(buffering);
            }
            return true;
        }
        return false;
    }

    /**
     * Frees the failed player and reports "code|message" to the error listeners.
     */
    private void fail(int code, String message) {
        if (MediaLog.isLoggingEnabled()) {
            MediaLog.e(TAG, message);
        }
        // The player is released before the listeners run, so a listener that calls openMedia gets
        // a fresh player that this release cannot free.
        releaseMedia();
        // For code 1 and message "x", the listeners receive "1|x".
        final String error = code + "|" + message;
        for (OnErrorListener listener : mErrorListeners) {
            listener.onError(error);
        }
    }

    @Override
    public void addOnPreparedListener(OnPreparedListener listener) {
        mPreparedListeners.add(listener);
    }

    @Override
    public void removeOnPreparedListener(OnPreparedListener listener) {
        mPreparedListeners.remove(listener);
    }

    @Override
    public void addOnErrorListener(OnErrorListener listener) {
        mErrorListeners.add(listener);
    }

    @Override
    public void removeOnErrorListener(OnErrorListener listener) {
        mErrorListeners.remove(listener);
    }

    @Override
    public void addOnCompletionListener(OnCompletionListener listener) {
        mCompletionListeners.add(listener);
    }

    @Override
    public void removeOnCompletionListener(OnCompletionListener listener) {
        mCompletionListeners.remove(listener);
    }

    @Override
    public void addOnBufferingListener(OnBufferingListener listener) {
        mBufferingListeners.add(listener);
    }

    @Override
    public void removeOnBufferingListener(OnBufferingListener listener) {
        mBufferingListeners.remove(listener);
    }
}
