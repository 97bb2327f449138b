/*
 * Adds app behavior to the media library's common video controller: a frame-animation loading
 * spinner that runs while the player prepares, a fallback logo shown on error, and two listener
 * hooks for fullscreen changes and playback completion. The base class calls the overridden hooks,
 * and each override calls super first, then does its own work. Views are looked up in
 * onFinishInflate, so the loading methods only act after inflation.
 */
package com.garlavo.android.sporttv.ui.player;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.garlavo.android.sporttv.R;
import com.garlavo.media.control.impl.CommonVideoController;

public class STVideoController extends CommonVideoController {

    private ImageView mLoadingView;

    private ImageView mDefultLogo;

    private AnimationDrawable mAnimationDrawable;

    private FullScreenChanged mFullScreenChanged;

    private PlayerCallback mPlayerCallback;

    public STVideoController(Context context) {
        super(context);
    }

    public STVideoController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public STVideoController(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }


    @Override
    protected void onFullScreenChanged(boolean fullScreen) {
        super.onFullScreenChanged(fullScreen);
        if (mFullScreenChanged != null) {
            mFullScreenChanged.onFullScreenChanged(fullScreen);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLoadingView = (ImageView) findViewById(R.id.btn_player_loading);
        // The loading image's drawable is cast to AnimationDrawable, so the layout's
        // btn_player_loading must hold a frame animation; the logo below is optional and
        // null-checked.
        mAnimationDrawable = (AnimationDrawable) mLoadingView.getDrawable();
        mDefultLogo = (ImageView) findViewById(R.id.btn_player_defult_logo);
        if (mDefultLogo != null) {
            // The logo stays hidden until onError shows it; nothing in this class hides it again
            // after an error.
            mDefultLogo.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onError(CharSequence message) {
        super.onError(message);
        if (mDefultLogo != null) {
            mDefultLogo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onControllerStateChanged(int state) {
        super.onControllerStateChanged(state);
        // preparing starts the loading animation; paused, idle and playing stop it
        if (state == STATE_PREPARING) {
            startLoading();
        } else if (state == STATE_PAUSED || state == STATE_IDLE || state == STATE_PLAYING) {
            stopLoading();
        }
    }

    public void startLoading() {
        if (mAnimationDrawable != null) {
            // The spinner cannot be clicked while it runs; stopLoading makes it clickable again.
            mLoadingView.setClickable(false);
            // Posting defers the start to the view's message queue, so it runs on the UI thread
            // after the current callback returns rather than inside the state change.
            mLoadingView.post(new Runnable() {
                @Override
                public void run() {
                    mAnimationDrawable.start();
                }
            });
        }
    }

    public void stopLoading() {
        if (mAnimationDrawable != null) {
            mLoadingView.setClickable(true);
            mLoadingView.post(new Runnable() {
                @Override
                public void run() {
                    mAnimationDrawable.stop();
                }
            });
        }
    }

    @Override
    public void onCompletion() {
        super.onCompletion();
        // The listener hears of completion only after the base class has handled it; with no
        // listener set, only the base behavior runs.
        if (mPlayerCallback != null) {
            mPlayerCallback.onCompletion();
        }
    }

    public void setPlayerCallback(PlayerCallback playerCallback) {
        mPlayerCallback = playerCallback;
    }

    public void setFullScreenChanged(FullScreenChanged fullScreenChanged) {
        mFullScreenChanged = fullScreenChanged;
    }

    public ImageView getLoadingView() {
        return mLoadingView;
    }

    /**
     * Set through setFullScreenChanged; it receives the new flag after the base class has applied
     * the change.
     */
    public interface FullScreenChanged {
        void onFullScreenChanged(final boolean fullScreen);
    }

    public interface PlayerCallback {
        void onCompletion();
    }
}
