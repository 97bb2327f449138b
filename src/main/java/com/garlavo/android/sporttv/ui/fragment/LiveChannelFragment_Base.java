/*
 * Plays a channel's live stream or a past programme's replay in an embedded player, and shows the
 * channel's programme guide beside it. selectChannel starts a repeating EpgTask that loads
 * yesterday's and today's guide, finds the programme airing at server time, and passes the list to
 * subclasses through displayEpg and currentEpgChanged; it then starts a ChannelDetailTask for the
 * live stream. selectEpgDVR runs a ChannelDVRDetailTask instead. Both tasks report into
 * VideoHolder, which wraps the player controller and its camera, schedule, stats and pause
 * controls. onActivityCreated must run before selectChannel, because it creates mVideoHolder and
 * the views the tasks use.
 */
package com.garlavo.android.sporttv.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.application.CustomData;
import com.garlavo.android.sporttv.application.manager.SportTVAPIManager;
import com.garlavo.android.sporttv.bean.AppConfig;
import com.garlavo.android.sporttv.bean.Tracking;
import com.garlavo.android.sporttv.bean.channels.Channel;
import com.garlavo.android.sporttv.bean.epg.Program;
import com.garlavo.android.sporttv.bean.epg.Programs;
import com.garlavo.android.sporttv.tracker.QoSTracker;
import com.garlavo.android.sporttv.ui.activity.MainActivity;
import com.garlavo.android.sporttv.ui.player.STMediaRequest;
import com.garlavo.android.sporttv.ui.player.STVideoController;
import com.garlavo.android.sporttv.ui.widget.STLoadingView;
import com.garlavo.android.sporttv.util.ChannelImageFetchingCallback;
import com.garlavo.android.sporttv.util.ChannelImagesFetchingUtil;
import com.garlavo.android.sporttv.util.CommonUtil;
import com.garlavo.android.sporttv.util.DeviceTypeUtil;
import com.garlavo.android.tracking.core.NLTracking;
import com.garlavo.android.tracking.core.param.media.NLTrackingMediaParams;
import com.garlavo.common.component.task.TaskError;
import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.connection.image.ImageFetcher;
import com.garlavo.common.connection.image.ImageTask;
import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.parser.exception.ParserException;
import com.garlavo.common.util.DateUtil;
import com.garlavo.common.util.ParseUtil;
import com.garlavo.common.widget.LoadingView;
import com.garlavo.framework.application.config.ConfigManager;
import com.garlavo.framework.fragment.BaseFragment;
import com.garlavo.media.control.MediaControl;
import com.garlavo.media.control.VideoView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Subclasses supply the guide display through displayEpg and currentEpgChanged, and may override
 * the empty hooks selectProgram, isLive and refreshProgramListState. As a back-press listener, it
 * consumes a back press only to leave full screen.
 */
public abstract class LiveChannelFragment_Base extends BaseSportTVFragment implements MainActivity.OnBackPressedListener {


    /**
     * Channel last passed to selectChannel. The stats and schedule buttons, back-to-live, the
     * watch-over panel and ChannelDVRDetailTask all read it when they run.
     */
    protected Channel mCurChannel;
    /**
     * Programme airing at server time in the latest guide, or null; it decides whether the camera
     * switcher may show.
     */
    private Program mCurEpg;
    private VideoView mVideoView;
    private ImageView mWatchLiveChannels;
    private STLoadingView mLoadingView;
    private View mScheduleListView;
    private LinearLayout mWatchOverPanel;
    /**
     * Each pending task is kept so that a newer request can destroy it before starting, and a
     * stale result cannot open over a newer one.
     */
    private EpgTask mEpgTask;
    private ChannelDetailTask mChannelDetailTask;
    private ChannelDVRDetailTask mChannelDVRDetailTask;

    /**
     * Non-null exactly while a receiver is registered; unRegisterBroadcast sets it back to null.
     */
    private BroadcastReceiver serverDateChangeReceiver;

    protected VideoHolder mVideoHolder;
    protected Channel[] mChannels;
    /**
     * Index of the live programme, or of the first programme after a gap containing the current
     * time, in the last loaded guide; -1 when neither exists.
     */
    protected int mCurEpgPos;

    /**
     * True while the user is on the live stream rather than a replay; selectProgram() only moves
     * the highlight to mCurEpgPos while this is set.
     */
    protected boolean isLive = false;

    /**
     * Adapter over the guide list. A single highlighted row is held as an index, and rows for
     * programmes that ended less than 24 hours ago are enabled and show a replay icon.
     */
    public class EpgAdapter extends BaseAdapter {

        private ArrayList<Program> epgList = new ArrayList<Program>();

        /**
         * -1 means no row is highlighted.
         */
        private int iCurrent = -1;

        public EpgAdapter(ArrayList<Program> list) {
            epgList = list;
        }

        /**
         * indexOf relies on Program equality, so a programme not in the list clears the highlight
         * to -1; a null list leaves everything unchanged.
         */
        public void setCurrentProgram(Program program) {
            if (epgList != null) {
                if (program != null) {
                    iCurrent = epgList.indexOf(program);
                } else {
                    iCurrent = -1;
                }
                notifyDataSetChanged();
            }
        }

        /**
         * No bounds check: an out-of-range position matches no row in getView, so nothing is
         * highlighted.
         */
        public void setCurrentPosition(int position) {
            iCurrent = position;
            notifyDataSetChanged();
        }

        /**
         * Only the list is swapped; iCurrent stays an index and may point at a different programme
         * in the new list.
         */
        public void notifyDataSetChanged(ArrayList<Program> list) {
            epgList = list;
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return epgList.size();
        }

        /**
         * A negative iCurrent, meaning no highlighted row, counts as live. A highlighted row
         * counts only if it is in range and its programme is airing at server time.
         */
        public boolean isLive() {
            if (iCurrent >= 0) {
                if (iCurrent >= 0 && iCurrent < getCount()) {
                    Date curDate = CustomData.getCurrentInstance().getServerDate();
                    Program program = getItem(iCurrent);
                    if (program != null && program.isLive(curDate))
                        return true;
                }
                return false;
            }
            return true;
        }

        @Override
        public Program getItem(int position) {
            return epgList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Clickability is the same test as the replay icon, so only recently finished programmes
         * can be chosen.
         */
        @Override
        public boolean isEnabled(int position) {
            Date curDate = CustomData.getCurrentInstance().getServerDate();
            Program program = getItem(position);

            return isShowReplayButton(position);
        }

        /**
         * The gap between server time and programme end is cut to whole hours by integer division.
         * For example, with a server time of 20:30 and an end of 19:00, the gap is 1.5 hours,
         * giving 1, so replay shows; with an end 25 hours earlier the gap gives 25, so it hides.
         * Any exception, such as a null date, yields false.
         */
        public boolean isShowReplayButton(int position) {
            try {
                Date curDate = CustomData.getCurrentInstance().getServerDate();
                Program program = getItem(position);

                Calendar calendarCur = Calendar.getInstance();
                calendarCur.setTime(curDate);

                Calendar calendarEnd = Calendar.getInstance();
                calendarEnd.setTime(program.getEndDate());

                // Milliseconds divided down to hours before the int cast; a programme ending in
                // the future gives a negative value.
                int hours = (int) ((calendarCur.getTimeInMillis() - calendarEnd.getTimeInMillis()) / 1000 / 60 / 60);

                if (curDate.after(program.getEndDate())
                        && hours < 24
                        && !program.isLive(curDate))
                    return true;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Normal colours apply when fewer than 24 whole hours have passed since the end. Future
         * programmes give a negative gap (ending in 3 hours gives -3), so they also keep normal
         * colours. Only older programmes or an exception are greyed.
         */
        public boolean isTextColorNormal(int position) {
            try {
                Date curDate = CustomData.getCurrentInstance().getServerDate();
                Program program = getItem(position);

                Calendar calendarCur = Calendar.getInstance();
                calendarCur.setTime(curDate);

                Calendar calendarEnd = Calendar.getInstance();
                calendarEnd.setTime(program.getEndDate());

                int hours = (int) ((calendarCur.getTimeInMillis() - calendarEnd.getTimeInMillis()) / 1000 / 60 / 60);

                if (hours < 24)
                    return true;
                else
                    return false;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Rows are recycled through a ViewHolder stored in the view tag, so every visible field is
         * set on every call to clear state left by a previous row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.item_live_channel_epg, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            boolean enable = isEnabled(position);

            convertView.setEnabled(enable);

            Program program = getItem(position);
            // The background is set by the eye flag first, so that the current-row background
            // further down can override it.
            if (program.isShowEye()) {
                holder.directorEye.setVisibility(View.VISIBLE);
                convertView.setBackgroundResource(R.drawable.bg_live_channels_epg1);
            } else {
                holder.directorEye.setVisibility(View.GONE);
                convertView.setBackgroundResource(R.drawable.bg_live_channels_epg2);
            }

            // A disabled row never shows the replay icon.
            if (enable) {
                if (isShowReplayButton(position)) {
                    holder.ivReplay.setVisibility(View.VISIBLE);
                } else {
                    holder.ivReplay.setVisibility(View.GONE);
                }
            } else {
                holder.ivReplay.setVisibility(View.GONE);
            }

            holder.setEnableState(isTextColorNormal(position));

            // Applied after the eye background, so the highlighted row always shows the
            // current-row background.
            if (iCurrent == position)
                convertView.setBackgroundResource(R.drawable.bg_live_channels_epg_current);

            // Start time in the configured "timezone" with US month names, upper-cased, so every
            // row uses the same format whatever the device locale.
            holder.time.setText(DateUtil.format(program.getStartDate(),
                    "HH:mm MMM dd", ConfigManager.getValue("timezone"),
                    Locale.US).toUpperCase());
            holder.title.setText(CommonUtil.converToUpCase(program.getRenewE()));
            // Tablets have a separate description view. Phones have none, so the description is
            // appended to the type line after a " - ".
            if (!DeviceTypeUtil.isPhone(getActivity())) {
                holder.type.setText(" - " + CommonUtil.converToUpCase(program.getT()));
                holder.desc.setText(CommonUtil.converToUpCase(program.getEd()));
            } else {
                holder.type.setText(" - " + CommonUtil.converToUpCase(program.getT())
                        + " - " + CommonUtil.converToUpCase(program.getEd()));
            }

            return convertView;
        }

        /**
         * Holds the child views of one guide row. desc is looked up only on non-phone devices and
         * stays null on phones, which is why every use of it repeats the phone check.
         */
        private class ViewHolder {

            public TextView title;
            public TextView time;
            public TextView type;
            public View directorEye;
            public ImageView ivReplay;
            public TextView desc;

            public ViewHolder(View v) {
                title = (TextView) v.findViewById(R.id.title);
                time = (TextView) v.findViewById(R.id.time);
                type = (TextView) v.findViewById(R.id.type);
                directorEye = v.findViewById(R.id.director_eye);
                ivReplay = (ImageView) v.findViewById(R.id.iv_replay);
                if (!DeviceTypeUtil.isPhone(getActivity())) {
                    desc = (TextView) v.findViewById(R.id.desc);
                }
            }

            /**
             * Chooses between normal and disabled colours; it is driven by isTextColorNormal, not
             * by isEnabled.
             */
            public void setEnableState(boolean enable) {
                if (enable) {
                    title.setTextColor(getResources().getColor(R.color.common_black));
                    time.setTextColor(getResources().getColor(R.color.txt_epg_time));
                    type.setTextColor(getResources().getColor(R.color.txt_epg_desc));
                    if (!DeviceTypeUtil.isPhone(getActivity()))
                        desc.setTextColor(getResources().getColor(R.color.txt_epg_desc));
                } else {
                    title.setTextColor(getResources().getColor(R.color.txt_epg_disable));
                    time.setTextColor(getResources().getColor(R.color.txt_epg_disable));
                    type.setTextColor(getResources().getColor(R.color.txt_epg_disable));
                    if (!DeviceTypeUtil.isPhone(getActivity()))
                        desc.setTextColor(getResources().getColor(R.color.txt_epg_disable));
                }
            }

        }
    }

    /**
     * Loads the guide for one channel. selectChannel and the retry listener run it through refresh
     * with the "schedulePollInterval" setting, defaulting to 60000 ms, and because refreshable
     * always returns true every poll result is applied.
     */
    public class EpgTask extends BaseFragment.BaseTask<Programs> {

        private Channel channel;

        public EpgTask(Channel channel) {
            super();
            this.channel = channel;
        }

        @Override
        protected boolean refreshable(Programs result, TaskError error) {
            return true;
        }

        @Override
        protected boolean onPreExecute(boolean refreshing) {
            if (!refreshing) {
                mLoadingView.showLoading();
            }
            return true;
        }

        /**
         * Fills the "epgFeedUrl" template twice, with the channel's SEO name and a yyyy/MM/dd date
         * in the configured timezone: once for the server date and once for the day before. Both
         * feeds are parsed, and yesterday's result is passed first to Programs.concat.
         */
        @Override
        protected Programs doInBackground() throws NotFoundException,
                ConnectionException, ParserException {
            //get url
            String urlToday = ConfigManager.getValue(
                    "epgFeedUrl",
                    null,
                    new String[]{"channel", channel.getSeoName()},
                    new String[]{
                            "date",
                            DateUtil.format(
                                    CustomData.getCurrentInstance()
                                            .getServerDate(), "yyyy/MM/dd",
                                    ConfigManager.getValue("timezone"),
                                    Locale.US)});

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(CustomData.getCurrentInstance()
                    .getServerDate());

            // The Calendar is in the device's default zone, but the shifted instant is formatted
            // in the configured timezone, like the first URL.
            calendar.add(Calendar.DATE, -1);

            String urlYesterday = ConfigManager.getValue(
                    "epgFeedUrl",
                    null,
                    new String[]{"channel", channel.getSeoName()},
                    new String[]{"date",
                            DateUtil.format(calendar.getTime(),
                                    "yyyy/MM/dd",
                                    ConfigManager.getValue("timezone"),
                                    Locale.US)});

            Programs programsToday = new Programs();
            Programs programsYesterday = new Programs();

            // Any parse or connection exception propagates out of doInBackground and leaves the
            // task to its error handling.
            programsToday = CommonParser.parse(urlToday, new Programs());

            programsYesterday = CommonParser.parse(urlYesterday, new Programs());

            return  Programs.concat(programsYesterday, programsToday);
        }

        @Override
        protected void onError(TaskError error, boolean refreshing) {
            if (!refreshing) {
                mLoadingView.hide();
                mLoadingView.setSupportRetryView(false);
            }
        }

        /**
         * A result with a null or empty programme array is rejected.
         */
        @Override
        protected boolean validate(Programs result) {

            if (result.getPrograms() == null
                    || result.getPrograms().length == 0)
                return false;

            return true;
        }

        /**
         * Copies the programmes into a list and records the airing programme. The last match wins
         * if several overlap, and the matching Program itself becomes mCurEpg.
         */
        @Override
        protected void onPostExecute(Programs result, boolean refreshing) {
            mLoadingView.showContent();

            ArrayList<Program> list = new ArrayList<Program>();
            int curEpgPos = -1;
            Program curEpg = null;
            Date curDate = CustomData.getCurrentInstance().getServerDate();

            Program[] programs = result.getPrograms();
            int size = programs.length;
            int i;
            for (i = 0; i < size; i++) {
                Program program = programs[i];
                list.add(program);
                if (program.isLive(curDate)) {
                    curEpgPos = i;
                    curEpg = program;
                }
            }

            // With nothing airing, the position falls on the programme after a gap that contains
            // the current time. For example, if one programme ends at 18:00, the next starts at
            // 18:30 and it is 18:15, the position is that of the 18:30 programme, while curEpg
            // stays null and the cameras are hidden.
            if (curEpgPos < 0 || curEpgPos >= size) {
                for (i = 0; i < size - 1; i++) {
                    Program prevProgram = programs[i];
                    Program nextProgram = programs[i + 1];
                    if (curDate.after(prevProgram.getEndDate())
                            && curDate.before(nextProgram.getStartDate()))
                        curEpgPos = i + 1;

                }
            }

            // The list is shown first, then the camera switcher is updated, then subclasses are
            // told the position. Only after that is mCurEpgPos stored and the highlight moved, so
            // subclasses see the new list before selectProgram runs.
            displayEpg(list);
            refreshCurEpg(curEpg);
            currentEpgChanged(curEpgPos, list);

            mCurEpgPos = curEpgPos;
            refreshCurrentPos();
        }
    }

    /**
     * Called with an empty list when the channel has no guide.
     */
    protected abstract void displayEpg(ArrayList<Program> list);

    /**
     * curEpgPos may be -1 when no programme is airing and no gap matched.
     */
    protected abstract void currentEpgChanged(int curEpgPos, ArrayList<Program> epglist);

    /**
     * At the end of playback, shows the watch-over panel in place of the video, leaves full screen
     * and frees the media. Tapping the panel goes back to live.
     */
    STVideoController.PlayerCallback playerCallback = new STVideoController.PlayerCallback() {

        @Override
        public void onCompletion() {
            if (mWatchOverPanel != null)
                mWatchOverPanel.setVisibility(View.VISIBLE);

            mVideoView.setVisibility(View.GONE);
            if (mVideoHolder.isFullScreen())
                mVideoHolder.setFullScreen(false);

            mVideoHolder.releaseVideo();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registers only when the receiver from onAttach has been cleared, so a view rebuilt while
        // attached still gets it.
        if (serverDateChangeReceiver == null) {
            registerBroadcast();
        }

        // Channel list from the shared CustomData instance, used for the selected-image prefetch.
        mChannels = CustomData.getCurrentInstance().getChannels().getChannel();

        fetchChannelSelectedImages();

        View v = getView();

        mWatchOverPanel = (LinearLayout) v.findViewById(R.id.watch_over_panel);

        mWatchLiveChannels = (ImageView) v.findViewById(R.id.watch_live_channel);

        mVideoView = (VideoView) v.findViewById(R.id.videoView);

        mScheduleListView = v.findViewById(R.id.schedule_list);

        mLoadingView = (STLoadingView) v.findViewById(R.id.comp_common_listview_loading);
        // The loading view shows and hides the schedule list as its content panel.
        mLoadingView.applyContentPanel(mScheduleListView);
        mLoadingView.showContent();
        // Retry restarts polling of the current guide task at the configured interval; it does
        // nothing before any channel is selected.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry(View retryView) {
                if (mEpgTask != null) {
                    mEpgTask.refresh(ParseUtil.parseLong(ConfigManager.getValue("schedulePollInterval"), 60 * 1000));
                }
            }
        });

        // Makes the video visible again before selectChannel, because fetchChannelVideo only
        // starts a stream while the video view is visible. It then switches to live mode and moves
        // the highlight.
        mWatchOverPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVideoView.setVisibility(View.VISIBLE);
                mWatchOverPanel.setVisibility(View.GONE);
                selectChannel(mCurChannel);
                isLive = true;
                selectProgram();
            }
        });

        // VideoHolder throws if the layout has no video controller.
        STVideoController controller = (STVideoController) v.findViewById(R.id.video_controller);
        mVideoHolder = new VideoHolder(controller);
        mVideoHolder.setFullScreen(false);

        // Tapping the player's loading image fetches the current channel's live stream again.
        ImageView playerLoadView = mVideoHolder.getLoadingView();
        if (playerLoadView != null) {
            playerLoadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCurChannel != null) {
                        fetchChannelVideo(mCurChannel.getId());
                    }
                }
            });
        }
    }

    /**
     * For each channel whose selected image is not yet cached, queues a fetch on the persistent
     * ImageFetcher. No view is set, so the result arrives only through
     * ChannelImageFetchingCallback. Returns at once for a null or empty list.
     */
    private void fetchChannelSelectedImages() {
        if (mChannels == null || mChannels.length == 0) {
            return;
        }

        ImageTask imageTask;
        for (Channel channel : mChannels) {
            if (ChannelImagesFetchingUtil
                    .getSelectedChannelImage(channel.getId()) == null) {
                imageTask = new ImageTask();
                imageTask.uri = channel
                        .getChannelImageSelectedUrl();
                imageTask.callback = new ChannelImageFetchingCallback(
                        channel, true, getActivity());
                imageTask.view = null;
                ImageFetcher.getPersistentFetcher()
                        .execute(imageTask);
            }
        }
    }

    /**
     * Player pause and resume follow the fragment lifecycle; both are skipped before
     * onActivityCreated has built the holder.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mVideoHolder != null) {
            mVideoHolder.onActivityResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoHolder != null) {
            mVideoHolder.onActivityPause();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The receiver is created here and released in onDestroyView; a view rebuilt from the
        // back stack registers it again. unRegisterBroadcast clears the field, so a second call
        // does nothing.
        registerBroadcast();
    }

    /**
     * Media is released before the receiver is removed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mVideoHolder != null) {
            mVideoHolder.onActivityDestroy();
        }
        unRegisterBroadcast();
    }

    /**
     * A null channel is ignored. The old guide task is destroyed first, so only one poll loop
     * runs. A channel without a guide gets an empty list and a hidden loading view. The main
     * camera is reselected, and the live stream is then fetched.
     */
    public void selectChannel(Channel channel) {
        if (channel == null)
            return;

        mCurChannel = channel;

        if (mEpgTask != null)
            mEpgTask.destroy();

        if (channel.isEpg()) {
            mEpgTask = new EpgTask(mCurChannel);
            mEpgTask.refresh(ParseUtil.parseLong(
                    ConfigManager.getValue("schedulePollInterval"), 60 * 1000));
        } else {
            if (mLoadingView != null)
                mLoadingView.hide();
            displayEpg(new ArrayList<Program>());
        }

        // Resets the camera switcher to the main camera without firing its listener, since the
        // fetch below already loads the channel.
        mVideoHolder.setMainCameraChecked();

        fetchChannelVideo(mCurChannel.getId());
    }

    /**
     * Plays a past programme. Any pending replay or live request is destroyed, so an older one
     * cannot open after this one.
     */
    public void selectEpgDVR(Program program) {
        mVideoView.setVisibility(View.VISIBLE);

        mWatchOverPanel.setVisibility(View.GONE);

        if (mChannelDVRDetailTask != null)
            mChannelDVRDetailTask.destroy();

        if (mChannelDetailTask != null)
            mChannelDetailTask.destroy();

        mChannelDVRDetailTask = new ChannelDVRDetailTask(program);
        mChannelDVRDetailTask.execute();
        // Subclass hook to mark the replayed programme.
        selectProgram(program);

        // Cleared after selecting, so later guide refreshes do not move the highlight back to the
        // live programme.
        isLive = false;
    }

    /**
     * Takes either a channel id or a camera id. With the video visible, it destroys any pending
     * replay and live request, frees the player, restores the live buttons and starts a new detail
     * request. With the video hidden behind the watch-over panel, it only leaves live mode.
     */
    private void fetchChannelVideo(String channelId) {
        if (mVideoView.getVisibility() == View.VISIBLE) {
            if (mChannelDVRDetailTask != null)
                mChannelDVRDetailTask.destroy();

            if (mVideoHolder != null) {
                mVideoHolder.releaseVideo();
                mVideoHolder.toggleLiveSheduleStats(true);
            }

            if (mChannelDetailTask != null)
                mChannelDetailTask.destroy();

            mChannelDetailTask = new ChannelDetailTask(channelId);
            mChannelDetailTask.execute();
        } else {
            isLive = false;
            selectProgram();
        }
    }

    /**
     * Stores the airing programme and shows the camera switcher only when that programme has the
     * eye flag.
     */
    private void refreshCurEpg(Program program) {
        mCurEpg = program;
        if (mCurEpg != null) {
            mVideoHolder.displayCameras(program.isShowEye());
        } else {
            mVideoHolder.displayCameras(false);
        }
    }

    /**
     * Hook for subclasses; the base does nothing.
     */
    protected void selectProgram(Program program) {

    }

    /**
     * Moves the highlight to the airing programme only in live mode.
     */
    protected void selectProgram() {

        if (isLive) {
            selectProgram(mCurEpgPos);
        }
    }

    protected void selectProgram(int position) {

    }

    /**
     * A subclass's isLive() can turn live mode on here, but never turns it off.
     */
    protected void refreshCurrentPos() {
        if (isLive()) {
            isLive = true;
        }
        selectProgram();
    }

    /**
     * Base default: guide refreshes alone never switch to live mode.
     */
    protected boolean isLive() {
        return false;
    }

    /**
     * Returns true, consuming the back press, only when it leaves full screen.
     */
    @Override
    public boolean backPressed() {
        if (mVideoHolder.isFullScreen()) {
            mVideoHolder.setFullScreen(false);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Wraps the player controller and the overlay views inside it, sets up phone or tablet
     * controls, and reacts to full-screen changes.
     */
    private class VideoHolder implements MediaControl.OnFullScreenChangedListener {

        private STVideoController mController;
        private TextView mErrorTextView;
        private RadioGroup mCamerasGroup;
        private RadioButton mMainCamera;

        private ImageButton mGotoSchedule;
        private ImageButton mOpenStats;
        private ImageButton mBackToLive;

        private RelativeLayout mStatsPanel;
        private WebView mStatsWebView;
        private ImageView mCloseStats;

        private RelativeLayout mCamerasContent;

        private View mPause;
        private View mResume;
        private View mContainer;

        private View mPosition;
        private View mDuration;

        /**
         * Registers itself for full-screen changes and the fragment's completion callback before
         * setting up controls.
         */
        public VideoHolder(STVideoController controller) {
            if (controller == null) {
                throw new IllegalArgumentException(
                        "VideoController should not be NULL!!");
            }

            mController = controller;
            mErrorTextView = (TextView) mController.findViewById(R.id.m_message_text);
            mErrorTextView.setVisibility(View.GONE);

            mController.setOnFullScreenChangedListener(this);
            mController.setPlayerCallback(playerCallback);

            mCamerasGroup = (RadioGroup) mController.findViewById(R.id.cameras_group);

            mGotoSchedule = (ImageButton) mController.findViewById(R.id.goto_schedule);
            mOpenStats = (ImageButton) mController.findViewById(R.id.open_stats);
            mBackToLive = (ImageButton) mController.findViewById(R.id.back_to_live);
            mStatsPanel = (RelativeLayout) mController.findViewById(R.id.stats_panel);
            mStatsWebView = (WebView) mController.findViewById(R.id.channels_stats);
            mCloseStats = (ImageView) mController.findViewById(R.id.close_stats);

            mCamerasContent = (RelativeLayout) mController.findViewById(R.id.cameras_content);

            mPause = mController.findViewById(R.id.live_channel_pause);
            mResume = mController.findViewById(R.id.live_channel_resume);
            mContainer= mController.findViewById(R.id.live_channel_resume_pause_container);
            mPosition = mController.findViewById(R.id.m_position);
            mDuration = mController.findViewById(R.id.m_duration);

            // Phones hide the camera area and use their own pause and resume buttons; tablets show
            // the camera area and hide that button container.
            if(DeviceTypeUtil.isPhone(getActivity())) {
                if (mCamerasContent != null)
                    mCamerasContent.setVisibility(View.GONE);
                if (mPause != null) {
                    mPause.setVisibility(View.VISIBLE);
                    // Pausing only acts while playing and swaps in the resume button; resuming
                    // does the reverse.
                    mPause.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mController.isPlaying()) {
                                mPause.setVisibility(View.GONE);
                                mResume.setVisibility(View.VISIBLE);

                                mController.pauseMedia();
                            }
                        }
                    });
                }
                if (mResume != null) {
                    mResume.setVisibility(View.GONE);
                    mResume.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!mController.isPlaying()) {
                                mPause.setVisibility(View.VISIBLE);
                                mResume.setVisibility(View.GONE);

                                mController.resumeMedia();
                            }
                        }
                    });
                }
                if (mContainer != null) {
                    mContainer.setVisibility(View.VISIBLE);
                }
                if (mPosition != null) {
                    mPosition.setVisibility(View.VISIBLE);
                }
                if (mDuration != null) {
                    mDuration.setVisibility(View.VISIBLE);
                }
            } else {
                if (mCamerasContent != null)
                    mCamerasContent.setVisibility(View.VISIBLE);
                if (mContainer != null) {
                    mContainer.setVisibility(View.GONE);
                }
                if (mPosition != null) {
                    mPosition.setVisibility(View.VISIBLE);
                }
                if (mDuration != null) {
                    mDuration.setVisibility(View.VISIBLE);
                }
            }

            initController();
        }

        public void showErrorMessage(String string) {
            if (mErrorTextView != null) {
                mErrorTextView.setVisibility(View.VISIBLE);
                mErrorTextView.setText(string);
            }
        }

        public void hideErrorMessage() {
            if (mErrorTextView != null)
                mErrorTextView.setVisibility(View.GONE);

        }

        /**
         * Every media request carries a User-Agent header of "Android". When "showMultiCamera" is
         * on and cameras are configured, a Main button is added first, then one button per camera
         * that fetches that camera's id when checked. The Main button's listener is attached later
         * by setMainCameraChecked.
         */
        private void initController() {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", "Android");
            mController.setRequestHeaders(headers);

            final ArrayList<AppConfig.AppConfig_Camera> cameras = CustomData
                    .getCurrentInstance().getCameras();

            boolean showMultiCamera = ParseUtil.parseBoolean(ConfigManager
                    .getValue("showMultiCamera"));

            if (showMultiCamera && cameras != null && cameras.size() > 0) {
                mMainCamera = (RadioButton) getActivity()
                        .getLayoutInflater().inflate(
                                R.layout.tab_live_channels_cameras_radio_button,
                                mCamerasGroup, false);
                mMainCamera.setText(R.string.CAMERAS_MAIN);
                mCamerasGroup.addView(mMainCamera);
                for (final AppConfig.AppConfig_Camera item : cameras) {
                    RadioButton button = (RadioButton) getActivity()
                            .getLayoutInflater().inflate(
                                    R.layout.tab_live_channels_cameras_radio_button,
                                    mCamerasGroup, false);
                    button.setText(item.getName());
                    button.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            if (isChecked) {
                                fetchChannelVideo(item.getId());
                            }
                        }
                    });
                    mCamerasGroup.addView(button);
                }
            }

            // Back-to-live reselects the current channel, which also reloads its guide, and then
            // highlights the airing programme.
            mBackToLive.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectChannel(mCurChannel);
                    isLive = true;
                    selectProgram();
                }
            });

            // Phones never show schedule or stats, so only back-to-live is shown here and no
            // handlers are attached to those buttons.
            if (DeviceTypeUtil.isPhone(getActivity())) {
                toggleLiveSheduleStats(false);
            } else {
                mGotoSchedule.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (isFullScreen()) {
                            setFullScreen(false);
                        }

                        // Only an activity implementing OnSelectTabListener can switch to tab 2
                        // with the current channel's id; otherwise the tap only leaves full
                        // screen.
                        if (getActivity() instanceof OnSelectTabListener) {
                            Bundle bundle = new Bundle();
                            bundle.putString(
                                    "com.garlavo.android.sporttv.ui.fragment.ScheduleFragment.channelId",
                                    mCurChannel.getId());

                            ((OnSelectTabListener) getActivity()).selectTab(
                                    2, bundle);
                        }
                    }
                });

                CommonUtil.initSettings(mStatsWebView);

                // Toggles the stats panel. Opening it loads "channelStatsFeedUrl" filled with the
                // current channel id, and the control bar is shown in both cases.
                mOpenStats.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mStatsPanel.getVisibility() == View.VISIBLE) {
                            hideStatsWebView();
                            mController.showControlBar();
                        } else {
                            mStatsPanel.setVisibility(View.VISIBLE);
                            mController.showControlBar();
                            String url = ConfigManager
                                    .getValue(
                                            "channelStatsFeedUrl",
                                            null,
                                            new String[][]{new String[]{
                                                    "id",
                                                    mCurChannel.getId()}});
                            mStatsWebView.loadUrl(url);
                        }
                    }
                });

                mCloseStats.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        hideStatsWebView();
                        mController.showControlBar();
                    }
                });
            }
        }

        public boolean isFullScreen() {
            return mController.isFullScreen();
        }

        /**
         * Stops and clears the web view as well as hiding it, so the next open does not show the
         * old page.
         */
        public void hideStatsWebView() {
            mStatsPanel.setVisibility(View.GONE);
            mStatsWebView.stopLoading();
            mStatsWebView.clearView();
        }

        /**
         * A null request is ignored. QoS parameters are always built from the request and current
         * channel, but media analytics are attached to the controller only when "qosEnable" parses
         * true.
         */
        public void openVideo(STMediaRequest mediaRequest) {
            if (mediaRequest == null) {
                return;
            }

            NLTrackingMediaParams qosParams = QoSTracker.createChannelDVR(
                    mediaRequest, mCurChannel);

            // A stream whose caller set no type gets type 1; a live stream keeps its type 2.
            if (mediaRequest.getDataSourceType() == 0) {
                mediaRequest.setDataSourceType(1);
            }

            if (ParseUtil.parseBoolean(ConfigManager.getValue("qosEnable"))) {
                mController.setMediaAnalytics(NLTracking.getInstance()
                        .getMediaAnalytics(qosParams));
            }
            mController.openMedia(mediaRequest);
        }

        /**
         * Frees the player and then shows the given error text, or hides the error for a null or
         * empty text.
         */
        public void releaseVideo(String errorDes) {
            mController.releaseMedia();
            if (mErrorTextView != null) {
                if (!TextUtils.isEmpty(errorDes)) {
                    mErrorTextView.setVisibility(View.VISIBLE);
                    mErrorTextView.setText(errorDes);
                } else {
                    mErrorTextView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Hiding a visible switcher first checks the Main button; if it was not already checked,
         * its listener fetches the channel stream again. The group is shown only when both the
         * config flag and the argument allow it.
         */
        public void displayCameras(boolean show) {
            boolean showMultiCamera = parseBoolean(ConfigManager
                    .getValue("showMultiCamera"));
            if (!show && mCamerasGroup.getVisibility() == View.VISIBLE
                    && mMainCamera != null) {
                mMainCamera.setChecked(true);
            }
            mCamerasGroup.setVisibility(showMultiCamera && show ? View.VISIBLE
                    : View.GONE);
        }

        /**
         * A string that parses as an integer is true only if positive ("1" is true, "0" is false);
         * anything else falls back to Boolean.parseBoolean, which gives true only for "true" in
         * any case. A null string throws NumberFormatException in parseInt and so ends as false.
         */
        public boolean parseBoolean(String v) {
            boolean value = false;
            try {
                value = Integer.parseInt(v) > 0;
            } catch (NumberFormatException e) {
                value = Boolean.parseBoolean(v);
            }
            return value;
        }

        /*
           control the schedule and stats button visibility
         */
        public void toggleLiveSheduleStats(boolean live) {
            // On phones the live case leaves schedule and stats untouched, still hidden from
            // initController.
            if (live) {
                if (!DeviceTypeUtil.isPhone((getActivity()))) {
                    mGotoSchedule.setVisibility(View.VISIBLE);
                    mOpenStats.setVisibility(View.VISIBLE);
                }
                mBackToLive.setVisibility(View.GONE);
            } else {
                mGotoSchedule.setVisibility(View.GONE);
                mOpenStats.setVisibility(View.GONE);
                mBackToLive.setVisibility(View.VISIBLE);
            }
        }

        public void releaseVideo() {
            releaseVideo(null);
        }

        /**
         * The listener is removed while checking the Main button so that selecting a channel does
         * not start a second fetch, and is then attached again for later user taps.
         */
        public void setMainCameraChecked() {
            if (mMainCamera != null) {
                mMainCamera.setOnCheckedChangeListener(null);
                mMainCamera.setChecked(true);
                mMainCamera.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            fetchChannelVideo(mCurChannel.getId());
                        }
                    }
                });
            }
        }

        public ImageView getLoadingView() {
            return mController != null ? mController.getLoadingView() : null;
        }


        /**
         * Lifecycle forwarding straight to the controller.
         */
        public void onActivityDestroy() {
            mController.releaseMedia();
        }

        public void onActivityPause() {
            mController.pauseMedia();
        }

        public void onActivityResume() {
            mController.resumeMedia();
        }

        public void startLoading() {
            mController.startLoading();
        }

        public void stopLoading() {
            mController.stopLoading();
        }

        public void setFullScreen(boolean isFullScreen) {
            mController.setFullScreen(isFullScreen);
        }

        /**
         * Any change closes the stats panel. On phones the cameras show only in full screen, and
         * on leaving full screen the pause or resume button is chosen from the current play state.
         */
        @Override
        public void onFullScreenChanged(boolean isFullScreen) {
            mStatsPanel.setVisibility(View.GONE);
            if(DeviceTypeUtil.isPhone(getActivity())) {
                mCamerasContent.setVisibility(isFullScreen ? View.VISIBLE : View.GONE);
                if(isFullScreen) {
                    if (mContainer != null)
                        mContainer.setVisibility(View.GONE);
                    if (mPosition != null)
                        mPosition.setVisibility(View.VISIBLE);
                } else {
                    if (mContainer != null)
                        mContainer.setVisibility(View.VISIBLE);
                    if(mPause != null && mResume != null) {
                        if(mController.isPlaying()) {
                            mPause.setVisibility(View.VISIBLE);
                            mResume.setVisibility(View.GONE);
                        } else {
                            mPause.setVisibility(View.GONE);
                            mResume.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

    }

    /**
     * Detail request result. streamsUrl is null when the channel is denied or has no access, and
     * may also be empty if no publish point is returned.
     */
    public class DetailResult {
        public Channel channel;
        public String streamsUrl;

        public DetailResult(Channel channel, String streamsUrl) {
            this.channel = channel;
            this.streamsUrl = streamsUrl;
        }
    }

    /**
     * Requests the live stream for a channel or camera id: it loads the detail feed and asks for a
     * publish point only if the channel is neither denied nor without access.
     */
    public class ChannelDetailTask extends BaseFragment.BaseTask<DetailResult> {

        private String channelId;

        public ChannelDetailTask(String channelId) {
            this.channelId = channelId;
        }

        /**
         * Also closes the stats panel, since the stream it shows is being replaced.
         */
        @Override
        protected boolean onPreExecute(boolean refreshing) {
            mVideoHolder.hideErrorMessage();
            mVideoHolder.startLoading();
            mVideoHolder.hideStatsWebView();
            return true;
        }

        @Override
        protected DetailResult doInBackground() throws NotFoundException,
                ConnectionException, ParserException {
            DetailResult result = null;

            String channelDetailUrl = ConfigManager
                    .getValue(
                            "channelDetailFeedUrl",
                            null,
                            new String[][]{new String[]{"id", channelId}});
            Channel channel = CommonParser.parse(channelDetailUrl, new Channel());
            if (channel != null) {
                if (!channel.isDeny() && !channel.isNoAccess()) {
                    result = new DetailResult(channel, SportTVAPIManager
                            .getInstance().getPublishPoint(
                                    SportTVAPIManager
                                            .getPublishPointRequest(
                                                    getActivity(),
                                                    SportTVAPIManager.PUBLISHPOINT_TYPE.CHANNEL,
                                                    channel.getId())));
                } else {
                    result = new DetailResult(channel, null);
                }
            }

            return result;
        }

        /**
         * Any failure ends loading and shows the stream-not-prepared message over the player.
         */
        @Override
        protected void onError(TaskError error, boolean refreshing) {
            mVideoHolder.stopLoading();
            mVideoHolder.showErrorMessage(getString(R.string.LIVE_STREAM_NOT_PREPARED));
        }

        /**
         * Deny is checked before no-access, and each frees the player with its own message. A
         * usable URL opens as type 2 with a live tracking label of id and name, for example
         * "12:News"; an empty URL shows the unavailable message.
         */
        @Override
        protected void onPostExecute(DetailResult result, boolean refreshing) {
            mVideoHolder.stopLoading();
            if (result.channel.isDeny()) {
                mVideoHolder.releaseVideo(getString(R.string.COMMON_DIALOG_MESSAGE_PROGRAM_FAILEDGET));
            } else if (result.channel.isNoAccess()) {
                mVideoHolder.releaseVideo(getString(R.string.NOACCESS_FOR_CONTENT));
            } else {
                String videoUrl = result.streamsUrl;
                if (!TextUtils.isEmpty(videoUrl)) {
                    mVideoHolder.releaseVideo();

                    String streamDes = result.channel.getName();
                    STMediaRequest mediaRequest = new STMediaRequest();
                    mediaRequest.setDataSource(videoUrl);
                    mediaRequest.setDataSourceType(2);
                    mediaRequest.setStreamDescription(streamDes);
                    Tracking t = new Tracking(Tracking.TRACKING_CATEGORY.CHANNEL_LIVE);
                    t.setLabel(result.channel.getId() + ":" + streamDes);
                    mediaRequest.setTrackingParams(t);
                    mediaRequest.setChannel(result.channel);

                    mVideoHolder.openVideo(mediaRequest);
                } else {
                    mVideoHolder.releaseVideo(getString(R.string.PROGRAM_DETAIL_NO_AVAILABLE));
                }
            }
        }
    }

    /**
     * Requests the replay stream for one programme. The channel id is read from mCurChannel when
     * the task runs, not when it is created.
     */
    public class ChannelDVRDetailTask extends BaseFragment.BaseTask<DetailResult> {

        private Program selectedEpg;

        public ChannelDVRDetailTask(Program epg) {
            this.selectedEpg = epg;
        }

        @Override
        protected boolean onPreExecute(boolean refreshing) {
            mVideoHolder.hideErrorMessage();
            mVideoHolder.startLoading();
            return true;
        }

        @Override
        protected DetailResult doInBackground() throws NotFoundException,
                ConnectionException, ParserException {
            DetailResult result = null;

            String channelDetailUrl = ConfigManager
                    .getValue(
                            "channelDetailFeedUrl",
                            null,
                            new String[][]{new String[]{"id", mCurChannel.getId()}});
            Channel channel = CommonParser.parse(channelDetailUrl, new Channel());
            if (channel != null) {
                if (!channel.isDeny() && !channel.isNoAccess()) {
                    result = new DetailResult(channel, SportTVAPIManager
                            .getInstance().getPublishPoint(
                                    SportTVAPIManager
                                            .getDVRPublishPointRequest(
                                                    getActivity(),
                                                    SportTVAPIManager.PUBLISHPOINT_TYPE.CHANNEL,
                                                    channel.getId(), selectedEpg)));
                } else {
                    result = new DetailResult(channel, null);
                }
            }

            return result;
        }

        @Override
        protected void onError(TaskError error, boolean refreshing) {
            mVideoHolder.stopLoading();
            mVideoHolder.showErrorMessage(getString(R.string.LIVE_STREAM_NOT_PREPARED));
        }

        @Override
        protected void onPostExecute(DetailResult result, boolean refreshing) {
            mVideoHolder.stopLoading();
            // Switches to replay controls, with back-to-live shown, before the result is checked.
            mVideoHolder.toggleLiveSheduleStats(false);
            if (result.channel.isDeny()) {
                mVideoHolder.releaseVideo(getString(R.string.COMMON_DIALOG_MESSAGE_PROGRAM_FAILEDGET));
            } else if (result.channel.isNoAccess()) {
                mVideoHolder.releaseVideo(getString(R.string.NOACCESS_FOR_CONTENT));
            } else {
                String videoUrl = result.streamsUrl;
                if (!TextUtils.isEmpty(videoUrl)) {
                    mVideoHolder.releaseVideo();

                    String streamDes = result.channel.getName();
                    STMediaRequest mediaRequest = new STMediaRequest();
                    mediaRequest.setDataSource(videoUrl);
                    // Replays open as type 1 under the DVR tracking category.
                    mediaRequest.setDataSourceType(1);
                    mediaRequest.setStreamDescription(streamDes);
                    Tracking t = new Tracking(Tracking.TRACKING_CATEGORY.CHANNEL_DVR);
                    t.setLabel(result.channel.getId() + ":" + streamDes);
                    mediaRequest.setTrackingParams(t);
                    mediaRequest.setChannel(result.channel);

                    mVideoHolder.openVideo(mediaRequest);
                }
            }
        }
    }

    /**
     * Removes the receiver and clears the field. Any exception, such as one from a null activity,
     * is printed and swallowed, and the field is then left as it was.
     */
    public void unRegisterBroadcast() {
        try {
            if (serverDateChangeReceiver != null) {
                getActivity().unregisterReceiver(serverDateChangeReceiver);
                serverDateChangeReceiver = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new receiver for "action_on_server_date_changed" broadcasts, each of which calls
     * refreshProgramListState. Registration errors are printed and swallowed.
     */
    private void registerBroadcast() {
        try {
            serverDateChangeReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshProgramListState();
                }

            };

            getActivity().registerReceiver(serverDateChangeReceiver,
                    new IntentFilter("action_on_server_date_changed"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Hook for subclasses to redraw guide rows when the server date changes; the base does
     * nothing.
     */
    protected void refreshProgramListState() {

    }

}
