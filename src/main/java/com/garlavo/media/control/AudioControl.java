/*
 * Forwards each MediaControl call to one wrapped control held in a single field, so a caller can
 * keep one AudioControl while the player behind it is set by wrap and later dropped by destroy.
 * Queries answer false or 0 when nothing is wrapped. Listeners, headers and display are not stored
 * here. They reach only the control wrapped at the time of the call, so they must be set after
 * wrap.
 */
package com.garlavo.media.control;

import android.view.SurfaceHolder;

import java.util.Map;

/**
 * A {@link MediaControl} that hands every call to the control it wraps. Until something is
 * wrapped (and after {@link #destroy()}) calls do nothing.
 */
public class AudioControl implements MediaControl {

    /**
     * The only state. Every method reads it and does nothing, or returns a default, when it is
     * null.
     */
    private MediaControl mControl;

    public AudioControl() {
    }

    /**
     * Hands later calls to the given control.
     */
    public void wrap(MediaControl control) {
        // Only the reference changes: a control wrapped before is not destroyed here, and
        // listeners added to it stay on it rather than moving to the new one.
        mControl = control;
    }

    /**
     * Destroys the wrapped control, which frees its player, and wraps nothing afterwards.
     */
    @Override
    public void destroy() {
        // The field is cleared before the wrapped control is destroyed, so any call reaching this
        // object while control.destroy() runs finds nothing wrapped and is ignored.
        final MediaControl control = mControl;
        mControl = null;
        if (null != control) {
            control.destroy();
        }
    }

    @Override
    public void openMedia(MediaRequest request) {
        if (null != mControl) {
            mControl.openMedia(request);
        }
    }

    @Override
    public void pauseMedia() {
        if (null != mControl) {
            mControl.pauseMedia();
        }
    }

    @Override
    public void resumeMedia() {
        if (null != mControl) {
            mControl.resumeMedia();
        }
    }

    @Override
    public void releaseMedia() {
        if (null != mControl) {
            mControl.releaseMedia();
        }
    }

    @Override
    public boolean isPlaying() {
        return null != mControl && mControl.isPlaying();
    }

    @Override
    public long getCurrentPosition() {
        // Returns 0 with nothing wrapped, the same value a control reports before it is prepared.
        return null != mControl ? mControl.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        return null != mControl ? mControl.getDuration() : 0;
    }

    @Override
    public void setRequestHeaders(Map<String, String> headers) {
        if (null != mControl) {
            mControl.setRequestHeaders(headers);
        }
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        if (null != mControl) {
            mControl.setDisplay(holder);
        }
    }

    @Override
    public void addOnPreparedListener(OnPreparedListener listener) {
        // A listener added with nothing wrapped is dropped, not kept for a later wrap.
        if (null != mControl) {
            mControl.addOnPreparedListener(listener);
        }
    }

    @Override
    public void removeOnPreparedListener(OnPreparedListener listener) {
        if (null != mControl) {
            mControl.removeOnPreparedListener(listener);
        }
    }

    @Override
    public void addOnErrorListener(OnErrorListener listener) {
        if (null != mControl) {
            mControl.addOnErrorListener(listener);
        }
    }

    @Override
    public void removeOnErrorListener(OnErrorListener listener) {
        if (null != mControl) {
            mControl.removeOnErrorListener(listener);
        }
    }

    @Override
    public void addOnCompletionListener(OnCompletionListener listener) {
        if (null != mControl) {
            mControl.addOnCompletionListener(listener);
        }
    }

    @Override
    public void removeOnCompletionListener(OnCompletionListener listener) {
        if (null != mControl) {
            mControl.removeOnCompletionListener(listener);
        }
    }

    @Override
    public void addOnBufferingListener(OnBufferingListener listener) {
        if (null != mControl) {
            mControl.addOnBufferingListener(listener);
        }
    }

    @Override
    public void removeOnBufferingListener(OnBufferingListener listener) {
        if (null != mControl) {
            mControl.removeOnBufferingListener(listener);
        }
    }
}
