/*
 * A player view that binds optional control views after inflation, creates one MediaControl on the
 * first openMedia and steers everything through a single mState. The player's prepared, buffering,
 * error and completion callbacks, plus pause and resume, change mState only through setState.
 * setState calls onControllerStateChanged only when the value really changes. Entering PLAYING
 * starts a one-second loop that refreshes the times and shows the control bar, which a delayed
 * runnable hides after three seconds. Surface callbacks and openMedia both hand the current
 * surface to the player, so it gets a display whichever of the two comes first. Analytics are
 * copied into a session at each open and ended before the next open or a release.
 */
package com.garlavo.media.control.impl;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Process;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.util.FullscreenHelper;
import com.garlavo.android.tracking.core.CONST;
import com.garlavo.android.tracking.core.NLPlayerInfoProvider;
import com.garlavo.android.tracking.core.assist.BaseMediaCollector;
import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;
import com.garlavo.media.control.MediaControl;
import com.garlavo.media.control.MediaPlayerManager;
import com.garlavo.media.control.MediaRequest;
import com.garlavo.media.control.VideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A video player view: plays a {@link MediaRequest} on its {@link VideoView} and drives the
 * control views placed inside it in the layout, found by id after inflation: every
 * {@code m_full_screen} toggles full screen, {@code m_message_text} shows a playback error,
 * {@code m_position} and {@code m_duration} show the times, {@code m_control_bar} hides itself a
 * while after it was shown during playback. Each is optional. Without a VideoView inside, it adds
 * one behind its other children. The media analytics given to it get the player's events.
 */
public class CommonVideoController extends FrameLayout implements MediaControl.OnCompletionListener {

    /**
     * The states {@link #onControllerStateChanged(int)} reports.
     */
    public static final int STATE_IDLE = 0x1;
    /**
     * Each state is a distinct bit, but the code only ever compares states for equality.
     */
    public static final int STATE_PREPARING = 0x2;
    public static final int STATE_PLAYING = 0x4;
    public static final int STATE_PAUSED = 0x8;

    /**
     * Milliseconds the control bar stays up after showControlBar while playing.
     */
    private static final long CONTROL_BAR_TIMEOUT = 3000;
    /**
     * Milliseconds between refreshes of the position and duration texts.
     */
    private static final long PROGRESS_INTERVAL = 1000;

    private VideoView mVideoView;
    /**
     * The surface last created by the VideoView, or null after it is destroyed; openMedia gives it
     * to a newly made player.
     */
    private SurfaceHolder mSurfaceHolder;
    /**
     * Starts empty, so setFullScreen can loop over it even if bindViews never ran.
     */
    private List<View> mFullScreenViews = new ArrayList<View>();
    private TextView mMessageText;
    private TextView mPositionText;
    private TextView mDurationText;
    private View mControlBar;

    private MediaControl mPlayer;
    /**
     * Kept so that a player created later still gets headers set before it existed.
     */
    private Map<String, String> mRequestHeaders;
    /**
     * Starts at IDLE, so setState(STATE_IDLE) before any open reports nothing.
     */
    private int mState = STATE_IDLE;

    private boolean mFullScreen;
    /**
     * Non-null only while mFullScreen is true; rollback takes it to undo the full-screen change.
     */
    private FullscreenHelper.FullscreenToken mFullscreenToken;
    private MediaControl.OnFullScreenChangedListener mOnFullScreenChangedListener;

    /**
     * What {@link #setMediaAnalytics} gave, used by the next openMedia.
     */
    private BaseMediaCollector mMediaAnalytics;
    /**
     * The analytics of the media open now, until its session ends.
     */
    private BaseMediaCollector mSessionAnalytics;
    /**
     * Received-byte count of the app's uid when the session began; getBytesLoaded subtracts it, so
     * the figure covers all the uid's traffic since then.
     */
    private long mSessionStartBytes;

    /**
     * Only inflation calls onFinishInflate, so a controller built from code runs no bindViews and
     * has no VideoView or controls bound.
     */
    public CommonVideoController(Context context) {
        super(context);
    }

    public CommonVideoController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonVideoController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children declared in XML exist only once inflation has finished, so binding has to wait
        // until here.
        bindViews();
    }

    private void bindViews() {
        final List<View> videoViews = new ArrayList<View>();
        // The search is depth-first in layout order, and only the first VideoView found is used.
        collectVideoViews(this, videoViews);
        if (videoViews.isEmpty()) {
            mVideoView = new VideoView(getContext());
            // Index 0 puts the new VideoView below the other children, so the controls draw over
            // the video.
            addView(mVideoView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            mVideoView = (VideoView) videoViews.get(0);
        }
        // Keeps mSurfaceHolder in step with the surface's life.
        mVideoView.getHolder().addCallback(mSurfaceCallback);

        // findViewById returns one view; this collects every toggle, so several buttons with the
        // same id all work.
        mFullScreenViews = findViews(this, R.id.m_full_screen);
        for (View view : mFullScreenViews) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setFullScreen(!mFullScreen);
                }
            });
        }
        // Each of these may be null, and every later update checks for null and skips that view.
        mMessageText = (TextView) findViewById(R.id.m_message_text);
        mPositionText = (TextView) findViewById(R.id.m_position);
        mDurationText = (TextView) findViewById(R.id.m_duration);
        mControlBar = findViewById(R.id.m_control_bar);

        // a tap on the video brings the control bar back.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showControlBar();
            }
        });
    }

    private static void collectVideoViews(View view, List<View> found) {
        // The children of a VideoView are not searched.
        if (view instanceof VideoView) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectVideoViews(group.getChildAt(i), found);
            }
        }
    }

    /**
     * @return every view with the id in the tree under root, root included, in layout order
     */
    public static List<View> findViews(View root, int id) {
        final List<View> views = new ArrayList<View>();
        collectViews(root, id, views);
        return views;
    }

    private static void collectViews(View view, int id, List<View> found) {
        // Unlike collectVideoViews, this tests the root too and keeps descending into a match, so
        // nested views with the same id are all found.
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectViews(group.getChildAt(i), id, found);
            }
        }
    }

    /**
     * Headers sent with every stream request of this player.
     */
    public void setRequestHeaders(Map<String, String> headers) {
        mRequestHeaders = headers;
        // An existing player gets the headers now; otherwise openMedia passes them when it creates
        // the player.
        if (null != mPlayer) {
            mPlayer.setRequestHeaders(headers);
        }
    }

    /**
     * The analytics that get the events of the media opened from now on; null for none.
     */
    public void setMediaAnalytics(BaseMediaCollector analytics) {
        // The media already open keeps its session analytics until endSession.
        mMediaAnalytics = analytics;
    }

    public void setOnFullScreenChangedListener(MediaControl.OnFullScreenChangedListener listener) {
        mOnFullScreenChangedListener = listener;
    }

    /**
     * Closes what plays, then opens the request and plays it once prepared.
     */
    public void openMedia(MediaRequest request) {
        // The old session ends first, so its onSessionEnd always comes before the new
        // onSessionStart.
        endSession();
        if (null == mPlayer) {
            // One player is created lazily and reused for every later open, so its listeners are
            // registered only once.
            mPlayer = MediaPlayerManager.newVideoInstance(getContext());
            mPlayer.addOnPreparedListener(mPreparedListener);
            mPlayer.addOnErrorListener(mErrorListener);
            mPlayer.addOnCompletionListener(this);
            mPlayer.addOnBufferingListener(mBufferingListener);
            mPlayer.setRequestHeaders(mRequestHeaders);
            mPlayer.setDisplay(mSurfaceHolder);
        }
        if (null != mMessageText) {
            // Clears the message left by an earlier error.
            mMessageText.setVisibility(View.GONE);
        }
        // A snapshot: calling setMediaAnalytics later does not change this session.
        mSessionAnalytics = mMediaAnalytics;
        if (null != mSessionAnalytics) {
            // The baseline is taken before onSessionStart, so bytes loaded start from about zero.
            mSessionStartBytes = TrafficStats.getUidRxBytes(Process.myUid());
            mSessionAnalytics.onSessionStart(mPlayerInfo);
        }
        // Set before openMedia, so a callback the player makes during that call is not overwritten
        // by PREPARING afterwards.
        setState(STATE_PREPARING);
        mPlayer.openMedia(request);
    }

    public void pauseMedia() {
        if (null != mPlayer) {
            // Read before pausing, so PAUSE is tracked and the state changes only when the media
            // really was playing.
            final boolean playing = mPlayer.isPlaying();
            mPlayer.pauseMedia();
            if (playing) {
                trackMediaEvent("PAUSE");
                setState(STATE_PAUSED);
            }
        }
    }

    public void resumeMedia() {
        if (null != mPlayer) {
            final boolean playing = mPlayer.isPlaying();
            mPlayer.resumeMedia();
            // RESUME is tracked only when the player goes from not playing to playing.
            if (!playing && mPlayer.isPlaying()) {
                trackMediaEvent("RESUME");
                setState(STATE_PLAYING);
            }
        }
    }

    /**
     * Stops and frees what plays and ends its analytics session.
     */
    public void releaseMedia() {
        // setState(IDLE) also stops the progress loop through onControllerStateChanged, as long as
        // the state was not IDLE already.
        endSession();
        if (null != mPlayer) {
            mPlayer.releaseMedia();
        }
        setState(STATE_IDLE);
    }

    public boolean isPlaying() {
        return null != mPlayer && mPlayer.isPlaying();
    }

    public boolean isFullScreen() {
        return mFullScreen;
    }

    /**
     * In full screen the controller fills its window: the views around it are hidden until it
     * leaves full screen. The m_full_screen toggles are selected while in full screen.
     */
    public void setFullScreen(boolean fullScreen) {
        // Asking for the current mode does nothing, so no token is taken twice and the listener is
        // not called again.
        if (mFullScreen != fullScreen) {
            mFullScreen = fullScreen;
            if (fullScreen) {
                mFullscreenToken = FullscreenHelper.fullscreen(this);
            } else {
                FullscreenHelper.rollback(mFullscreenToken);
                mFullscreenToken = null;
            }
            for (View view : mFullScreenViews) {
                // The selected state lets each toggle show which mode is active.
                view.setSelected(fullScreen);
            }
            onFullScreenChanged(fullScreen);
        }
    }

    /**
     * Shows the control bar; during playback it hides again after a while.
     */
    public void showControlBar() {
        if (null != mControlBar) {
            mControlBar.setVisibility(View.VISIBLE);
            // A pending hide is dropped, so each show restarts the timer: shown at 0 s and tapped
            // at 2 s while playing, the bar hides at 5 s. When not playing, it stays up.
            removeCallbacks(mHideControlBar);
            if (STATE_PLAYING == mState) {
                postDelayed(mHideControlBar, CONTROL_BAR_TIMEOUT);
            }
        }
    }

    /**
     * The media played to its end.
     */
    @Override
    public void onCompletion() {
        if (null != mSessionAnalytics) {
            // The session stays open after completion; the next openMedia or releaseMedia ends it.
            mSessionAnalytics.onCompletion();
        }
        setState(STATE_IDLE);
    }

    /**
     * Full screen was entered or left; tells the listener.
     */
    protected void onFullScreenChanged(boolean fullScreen) {
        if (null != mOnFullScreenChangedListener) {
            mOnFullScreenChangedListener.onFullScreenChanged(fullScreen);
        }
    }

    /**
     * Playback failed; shows the message part of "code|message" in m_message_text.
     */
    protected void onError(CharSequence message) {
        if (null != mMessageText) {
            final String text = String.valueOf(message);
            // Shows the text after the first separator; with no separator, indexOf gives -1, +1
            // makes 0, and the whole text shows. A null message becomes "null".
            mMessageText.setText(text.substring(text.indexOf(CONST.SEPERATOR_DATA) + 1));
            mMessageText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The player went into one of the STATE_* states; the times are shown while it plays.
     */
    protected void onControllerStateChanged(int state) {
        // Any state change stops the loop and only PLAYING restarts it, so the times freeze while
        // paused or buffering.
        removeCallbacks(mUpdateProgress);
        if (STATE_PLAYING == state) {
            // Runs once at once; the runnable then reposts itself every second.
            mUpdateProgress.run();
            showControlBar();
        }
    }

    private void setState(int state) {
        // Only a real change is reported, so repeated buffering callbacks with the same outcome do
        // not restart the loop or the hide timer.
        if (mState != state) {
            mState = state;
            onControllerStateChanged(state);
        }
    }

    private void endSession() {
        if (null != mSessionAnalytics) {
            mSessionAnalytics.onSessionEnd();
            // Nulling it makes a second endSession do nothing and sends no events until the next
            // open.
            mSessionAnalytics = null;
        }
    }

    private void trackMediaEvent(String mediaAction) {
        if (null != mSessionAnalytics) {
            mSessionAnalytics.onMediaEvent(new NLTrackingBasicParams().put(CONST.Key._mediaAction, mediaAction));
        }
    }

    private static String formatTime(long ms) {
        // Rounds down to whole seconds: 3725000 ms is 3725 s, giving "1:02:05". 65000 ms gives
        // "01:05".
        final long seconds = ms / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private final MediaControl.OnPreparedListener mPreparedListener = new MediaControl.OnPreparedListener() {
        @Override
        public void onPrepared() {
            // A positive duration is reported as VOD; zero or less as live.
            final long duration = mPlayer.getDuration();
            if (null != mSessionAnalytics) {
                mSessionAnalytics.onPrepared(duration > 0 ? CONST.STREAM_TYPE_VOD : CONST.STREAM_TYPE_LIVE, duration);
            }
            // PLAYING if the player started on its own after preparing, otherwise PAUSED.
            setState(mPlayer.isPlaying() ? STATE_PLAYING : STATE_PAUSED);
        }
    };

    private final MediaControl.OnErrorListener mErrorListener = new MediaControl.OnErrorListener() {
        @Override
        public void onError(CharSequence error) {
            if (null != mSessionAnalytics) {
                mSessionAnalytics.onError(error);
            }
            // The state goes to IDLE, which stops the progress loop, before the message is shown;
            // the session stays open.
            setState(STATE_IDLE);
            CommonVideoController.this.onError(error);
        }
    };

    private final MediaControl.OnBufferingListener mBufferingListener = new MediaControl.OnBufferingListener() {
        @Override
        public void onBuffering(boolean buffering) {
            // Buffering counts as PREPARING; when it ends, the state returns to PLAYING or PAUSED
            // as the player reports.
            setState(buffering ? STATE_PREPARING : (mPlayer.isPlaying() ? STATE_PLAYING : STATE_PAUSED));
        }
    };

    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceHolder = holder;
            if (null != mPlayer) {
                // A player that already exists gets the new surface here; otherwise openMedia
                // passes it.
                mPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceHolder = null;
            if (null != mPlayer) {
                // Once the surface is gone, the player is told it has no display.
                mPlayer.setDisplay(null);
            }
        }
    };

    private final NLPlayerInfoProvider mPlayerInfo = new NLPlayerInfoProvider() {
        @Override
        public String getPlayerName() {
            return "MediaPlayer";
        }

        @Override
        public long getCurrentPosition() {
            // A session exists only after openMedia has created mPlayer, so mPlayer is set
            // whenever the analytics call this.
            return mPlayer.getCurrentPosition();
        }

        @Override
        public long getBytesLoaded() {
            return TrafficStats.getUidRxBytes(Process.myUid()) - mSessionStartBytes;
        }
    };

    private final Runnable mHideControlBar = new Runnable() {
        @Override
        public void run() {
            // Only showControlBar posts this, and only after checking that mControlBar is not
            // null.
            mControlBar.setVisibility(View.GONE);
        }
    };

    private final Runnable mUpdateProgress = new Runnable() {
        @Override
        public void run() {
            if (null != mPositionText) {
                mPositionText.setText(formatTime(mPlayer.getCurrentPosition()));
            }
            if (null != mDurationText) {
                final long duration = mPlayer.getDuration();
                mDurationText.setText(duration > 0 ? formatTime(duration) : "");
            }
            // Reposts itself; only the removeCallbacks in onControllerStateChanged ends the loop.
            postDelayed(this, PROGRESS_INTERVAL);
        }
    };
}
