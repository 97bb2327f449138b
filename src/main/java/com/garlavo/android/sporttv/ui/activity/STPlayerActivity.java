/*
 * Landscape player for one media request passed in as a serialized intent extra. It hides the
 * schedule, stats, back-to-live and full-screen controls, opens the request through the video
 * controller with optional QoS analytics, and ties pause, resume and release to the activity
 * lifecycle. When playback completes, a replay button appears, and tapping it reopens the same
 * request.
 */
package com.garlavo.android.sporttv.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.tracker.QoSTracker;
import com.garlavo.android.sporttv.ui.player.STMediaRequest;
import com.garlavo.android.sporttv.ui.player.STVideoController;
import com.garlavo.android.sporttv.util.DeviceTypeUtil;
import com.garlavo.android.tracking.core.NLTracking;
import com.garlavo.android.tracking.core.param.media.NLTrackingMediaParams;
import com.garlavo.common.util.ParseUtil;
import com.garlavo.framework.activity.BaseActivity;
import com.garlavo.framework.application.config.ConfigManager;
import com.garlavo.media.control.impl.CommonVideoController;

import java.util.List;

public class STPlayerActivity extends BaseActivity implements STVideoController.PlayerCallback, View.OnClickListener {

    /**
     * Intent extra key under which the caller puts the serialized STMediaRequest.
     */
    public static final String PLAYER_KEY_VIDEOREQUEST = "com.garlavo.android.sporttv.ui.activity.STPlayerActivity";

    private STVideoController mController;

    private STMediaRequest mRequest;

    private View mReplayBtn;

    private View mScheduleBtn;

    private View mStatsBtn;

    private View mToLiveBtn;

    private View mCloseBtn;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Phones and tablets use different layouts, but both must contain the video_controller
        // view that is cast below.
        setContentView (DeviceTypeUtil.isPhone (this) ? R.layout.activity_player : R.layout.activity_player_tablet);
        mController = (STVideoController) findViewById (R.id.video_controller);
        initControllerBar ();
        mRequest = (STMediaRequest) getIntent ().getSerializableExtra (PLAYER_KEY_VIDEOREQUEST);
        // Registering as the callback lets onCompletion reveal the replay button.
        mController.setPlayerCallback (this);

        mCloseBtn = mController.findViewById (R.id.closedBtn);
        if (mCloseBtn != null) {
            mCloseBtn.setOnClickListener (this);
        }

        mReplayBtn = findViewById (R.id.video_play);
        // The replay button starts hidden and shows only once playback completes.
        mReplayBtn.setVisibility (View.GONE);
        if (mReplayBtn != null) {
            mReplayBtn.setOnClickListener (this);
        }

        removeFullBtn ();
        openVideo ();
    }

    private void initControllerBar () {
        if (mController != null) {
            mScheduleBtn = mController.findViewById (R.id.goto_schedule);
            mStatsBtn = mController.findViewById (R.id.open_stats);
            mToLiveBtn = mController.findViewById (R.id.back_to_live);

            if (mScheduleBtn != null) {
                mScheduleBtn.setVisibility (View.GONE);
            }

            if (mStatsBtn != null) {
                mStatsBtn.setVisibility (View.GONE);
            }

            if (mToLiveBtn != null) {
                mToLiveBtn.setVisibility (View.GONE);
            }
        }
    }

    private void removeFullBtn () {
        // Every view with the full-screen id inside the controller is hidden, and the controller
        // is then put into full-screen mode.
        List<View> fullScreens = CommonVideoController.findViews (mController, R.id.m_full_screen);
        if (null != fullScreens) {
            for (View view : fullScreens) {
                view.setVisibility (View.GONE);
            }
        }
        mController.setFullScreen (true);
    }

    private void openVideo () {
        if (mController != null && mRequest != null) {
            // The QoS params are built from the program detail carried by the request.
            NLTrackingMediaParams qosParams = QoSTracker.createProgramDVR (mRequest, mRequest.getProgramDetail ());

            // The data source type is set to 1 on every open, including replays.
            mRequest.setDataSourceType (1);
            // Analytics are attached only when the "qosEnable" config value parses as true.
            if (ParseUtil.parseBoolean (ConfigManager.getValue ("qosEnable"))) {
                mController.setMediaAnalytics (NLTracking.getInstance ().getMediaAnalytics (qosParams));
            }
            mController.openMedia (mRequest);
        }
    }

    @Override
    protected void onPause () {
        super.onPause ();
        // Playback pauses and resumes with the activity, and the media is released before the
        // superclass teardown.
        if (mController != null) {
            mController.pauseMedia ();
        }
    }

    @Override
    protected void onResume () {
        super.onResume ();
        if (mController != null) {
            mController.resumeMedia ();
        }
    }

    @Override
    protected void onDestroy () {
        if (mController != null) {
            mController.releaseMedia ();
        }
        super.onDestroy ();
    }

    @Override
    public void onCompletion () {
        mReplayBtn.setVisibility (View.VISIBLE);
    }

    @Override
    public void onClick (View v) {
        switch (v.getId ()) {
            // Replay hides its button and runs the same open path again with the stored request.
            case R.id.video_play:
                mReplayBtn.setVisibility (View.GONE);
                openVideo ();
                break;
            case R.id.closedBtn:
                finish ();
                break;
        }
    }
}
