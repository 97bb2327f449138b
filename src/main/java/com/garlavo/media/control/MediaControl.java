package com.garlavo.media.control;

import android.view.SurfaceHolder;

import java.util.Map;

/**
 * A player: opens a {@link MediaRequest} and plays it as soon as it is prepared, and reports what
 * happens to its listeners. All calls and callbacks run on the thread that owns the player (the
 * main thread).
 */
public interface MediaControl {

    interface OnPreparedListener {
        void onPrepared();
    }

    interface OnErrorListener {
        /**
         * @param error the error as "code|message" (code and message separated by
         *              {@code CONST.SEPERATOR_DATA}).
         */
        void onError(CharSequence error);
    }

    interface OnCompletionListener {
        void onCompletion();
    }

    interface OnBufferingListener {
        /**
         * @param buffering {@code true} when playback waits for data, {@code false} when it goes on.
         */
        void onBuffering(boolean buffering);
    }

    interface OnFullScreenChangedListener {
        void onFullScreenChanged(boolean isFullScreen);
    }

    /**
     * Releases any media opened before, opens the request and starts it once prepared, unless
     * {@link #pauseMedia()} was called in between.
     */
    void openMedia(MediaRequest request);

    void pauseMedia();

    /**
     * Starts a prepared media again after {@link #pauseMedia()}; a completed media stays stopped.
     */
    void resumeMedia();

    /**
     * Stops and frees the current media. The control stays usable for another openMedia.
     */
    void releaseMedia();

    /**
     * Releases the media and drops every listener.
     */
    void destroy();

    boolean isPlaying();

    /**
     * @return the position in milliseconds, 0 before prepared.
     */
    long getCurrentPosition();

    /**
     * @return the duration in milliseconds; 0 or less for a live stream or before prepared.
     */
    long getDuration();

    /**
     * Headers sent with every request the player makes; a request's own headers win.
     */
    void setRequestHeaders(Map<String, String> headers);

    /**
     * The surface the video is drawn on, or null for none (audio only).
     */
    void setDisplay(SurfaceHolder holder);

    void addOnPreparedListener(OnPreparedListener listener);

    void removeOnPreparedListener(OnPreparedListener listener);

    void addOnErrorListener(OnErrorListener listener);

    void removeOnErrorListener(OnErrorListener listener);

    void addOnCompletionListener(OnCompletionListener listener);

    void removeOnCompletionListener(OnCompletionListener listener);

    void addOnBufferingListener(OnBufferingListener listener);

    void removeOnBufferingListener(OnBufferingListener listener);
}
