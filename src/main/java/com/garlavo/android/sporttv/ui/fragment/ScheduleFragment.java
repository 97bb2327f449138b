/*
 * Shows a pull-to-refresh list of one channel's programs for one chosen day, with a drop-down list
 * of dates and a dialog spinner of channels above it. onActivityCreated wires the views, reads the
 * channel array from CustomData and the dates from ScheduleUtil, and picks a starting date and
 * channel. Choosing a date, choosing a channel, pulling down and tapping retry all go through
 * refreshPrograms. That method stops the one shared ProgramTask, rewrites its date index, channel
 * index and loading flag, and runs it again. The task fetches and parses the feed in the
 * background, fills ProgramAdapter and scrolls to the program that is live now or starts next.
 */
package com.garlavo.android.sporttv.ui.fragment;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.application.CustomData;
import com.garlavo.android.sporttv.bean.channels.Channel;
import com.garlavo.android.sporttv.bean.epg.Program;
import com.garlavo.android.sporttv.bean.epg.Programs;
import com.garlavo.android.sporttv.manager.TypefaceManager;
import com.garlavo.android.sporttv.ui.widget.STLoadingView;
import com.garlavo.android.sporttv.util.ChannelImagesFetchingUtil;
import com.garlavo.android.sporttv.util.CommonUtil;
import com.garlavo.android.sporttv.util.ScheduleUtil;
import com.garlavo.android.sporttv.util.SharedPreferceUtil;
import com.garlavo.common.component.task.TaskError;
import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.parser.exception.ParserException;
import com.garlavo.common.util.DateUtil;
import com.garlavo.common.widget.LoadingView;
import com.garlavo.framework.application.config.ConfigManager;
import com.garlavo.framework.fragment.BaseFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ScheduleFragment extends BaseSportTVFragment implements LoadingView
        .OnRetryListener, View.OnClickListener {
    private PullToRefreshListView mListView;
    private ProgramAdapter mProgramAdapter;
    /**
     * Dates offered by the date list. mWeeks holds their labels at the same indices, and
     * mCurrentDatePositon indexes both arrays.
     */
    private Date[] mDates;
    private String[] mWeeks;
    private STLoadingView mLoadingView;
    private ProgramTask mProgramTask;
    /**
     * Index into channels used for the feed request. It is kept apart from the spinner's own
     * positions because setChannels hands the spinner a list that leaves out the current channel.
     */
    private int mCurrentDatePositon;
    private int mCurrentChannelPosition;
    /**
     * Channel array from CustomData. When that is null it becomes a one-element array holding
     * null, so loops and the feed request below must allow null entries.
     */
    private Channel[] channels;
    //epg页面两个spinner
    private TextView mDateSpinner;
    private LinearLayout mChannelSpinnerBlock;
    private ListView mDateListView;
    private ImageView mChannelSelector;
    /**
     * Slide-up animation played on the date list when a date is picked.
     */
    private TranslateAnimation mHiddenAction;
    private Drawable mShowDateSpinner;
    private Drawable mHideDateSpinner;
    private ChannelsSpinnerFragment mChannelsSpinner;
    private View mChannelArrowUp;
    private View mChannelArrowDown;
    /**
     * Channel shown as selected; setChannels leaves this exact object out of the spinner's
     * choices.
     */
    private Channel mCurChannel;
    private DateAdapter mDateAdapter;
    /**
     * Argument key whose value is the id of a channel to open the schedule on.
     */
    public static final String ARGS_KEY_CHANNEL_ID = "com.garlavo.android.sporttv" +
            ".ui.fragment.ScheduleFragment" +
            ".channelId";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        outPageView("Schedule");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        trackPageViewed("Schedule");
        final Resources res = getResources();
        mShowDateSpinner = res.getDrawable(R.drawable.schedule_icon_arrow_down);
        mHideDateSpinner = res.getDrawable(R.drawable.schedule_icon_arrow_up);
        View root = getView();
        mDateSpinner = (TextView) root.findViewById(R.id.comp_date_selected_tips);
        mDateListView = (ListView) root.findViewById(R.id.comp_date_list_view);
        mChannelArrowUp = root.findViewById(R.id.channle_arrow_up);
        mChannelArrowDown = root.findViewById(R.id.channle_arrow_down);
        // The date list starts collapsed; onClick toggles it open and shut.
        mDateListView.setVisibility(View.GONE);

        mChannelSelector = (ImageView) root.findViewById(R.id.channels_spinner);
        mChannelSpinnerBlock = (LinearLayout) root.findViewById(R.id.channels_spinner_block);
        TypefaceManager manager = TypefaceManager.getInstance();
        mDateSpinner.setTypeface(manager.getDefaultTypeface());

        //设置 channel spinner的位置信息
        mChannelSpinnerBlock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 当点击channelSpinner的时候会先隐藏date spinner切换到channel spinner
                if (mDateListView != null && mDateListView.getVisibility() == View.VISIBLE) {
                    mDateListView.setVisibility(View.GONE);
                    dateDirectionShow();
                }
                channelDirectionHide();
                // Centres the spinner under the block: a view 1080 px wide and a block 400 px wide
                // give (1080 - 400) / 2 = 340 px as the left margin.
                int channelSpinnerWidth = mChannelSpinnerBlock.getWidth();
                int screenWidth = getView().getWidth();
                int distance = (screenWidth - channelSpinnerWidth) / 2;
                mChannelsSpinner.setLeftMargins(distance);
                // The spinner's choices are rebuilt just before it is shown, so the channel
                // selected last is not offered again.
                setChannels();
                mChannelsSpinner.show(getChildFragmentManager(), "channel spinner");
            }
        });

        mListView = (PullToRefreshListView) root.findViewById(R.id.comp_list);
        mLoadingView = (STLoadingView) root.findViewById(R.id.comp_common_listview_loading);
        //设置PullToRefresh相关属性
        mListView.getLoadingLayoutProxy().setPullLabel(
                getString(R.string.PullRefreshPullDownToRefresh));
        mListView.getLoadingLayoutProxy().setReleaseLabel(
                getString(R.string.PullRefreshReleaseToRefresh));
        mListView.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.LOADING_TIP));

        mLoadingView.applyContentPanel(mListView);
        mLoadingView.showContent();
        mLoadingView.setOnRetryListener(this);
        mProgramAdapter = new ProgramAdapter();
        channels = CustomData.getCurrentInstance().getChannels().getChannel();

        if (channels == null) {
            channels = new Channel[1];
        }
        mDates = ScheduleUtil.getDates();
        mWeeks = ScheduleUtil.getWeeks(mDates);
        // Starting index into mDates and mWeeks, taken from ScheduleUtil and copied into
        // mCurrentDatePositon below.
        int startDataPosition = ScheduleUtil.getStartDatePos();
        View dateSpinnerContainer = root.findViewById(R.id.comp_date_spinner);
        dateSpinnerContainer.setOnClickListener(this);

        mCurrentDatePositon = startDataPosition;
        mCurrentChannelPosition = 0;
        Bundle args = getArguments();
        String channelId = args.getString(ARGS_KEY_CHANNEL_ID);
        // When a channel id is passed in the arguments, the loop keeps the last matching index;
        // with no match the position stays 0.
        if (channelId != null) {
            for (int i = 0; i < channels.length; i++) {
                if (channels[i] != null && channelId.equals(channels[i].getId())) {
                    mCurrentChannelPosition = i;
                }
            }
        }

        // The task is built here but only run through refreshPrograms, which overwrites its date,
        // channel and loading flag before each run.
        mProgramTask = new ProgramTask(mCurrentDatePositon, mCurrentChannelPosition, true);
        mListView.setAdapter(mProgramAdapter);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshPrograms(mCurrentDatePositon, mCurrentChannelPosition, false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        createChannelSpinner();
        initDateSpinner();
        initAnimation();
    }

    /**
     * Compares by reference, so only the very object held in mCurChannel is dropped from the list.
     * Does nothing until a channel has been selected, leaving the spinner with the list it was
     * created with.
     */
    public void setChannels() {
        if (channels != null && mCurChannel != null) {
            ArrayList<Channel> arrChannels = new ArrayList<Channel>();
            for (int i = 0; i < channels.length; i++) {
                if (channels[i] != mCurChannel) {
                    arrChannels.add(channels[i]);
                }
            }
            mChannelsSpinner.setChannels(arrChannels);
        }
    }

    private void initAnimation() {
        // The Y offset goes from 0 to -1.0 of the view's own height, so the list slides up by its
        // full height over 500 ms.
        mHiddenAction = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation
                .RELATIVE_TO_SELF,
                0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
        mHiddenAction.setDuration(500);
    }

    private void initDateSpinner() {
        if (mDateListView != null) {
            if (mWeeks != null && mWeeks.length > 0) {
                // TextUtils.isEmpty is true for null as well as for an empty string, so a missing
                // label shows as blank text.
                mDateSpinner.setText(TextUtils.isEmpty(mWeeks[mCurrentDatePositon]) ? "" :
                        mWeeks[mCurrentDatePositon]);
            }
            mDateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A row's position is used directly as the date index, because the adapter
                    // lists mWeeks in the same order as mDates.
                    mCurrentDatePositon = position;
                    if (mHiddenAction != null) {
                        mDateListView.startAnimation(mHiddenAction);
                    }
                    mDateListView.setVisibility(View.GONE);
                    dateDirectionShow();
                    mDateSpinner.setText(mDateAdapter.getItem(position));
                    // A date change shows the full loading view, unlike a pull-down refresh.
                    refreshPrograms(mCurrentDatePositon, mCurrentChannelPosition, true);
                }
            });
        }

    }

    private void createChannelSpinner() {
        // The spinner starts with the full list from CustomData; setChannels narrows it each time
        // the block is tapped.
        ArrayList<Channel> channels = new ArrayList<Channel>(Arrays.asList
                (CustomData.getCurrentInstance().getChannels().getChannel()));
        mChannelsSpinner = ChannelsSpinnerFragment.newInstance(channels, new
                        ChannelsSpinnerFragment.ChannelChangedListener() {
                    @Override
                    public void channelChanged(Channel channel, int pos) {
                        selectChannel(channel, pos);
                        // Both callbacks restore the down arrow that channelDirectionHide set when
                        // the dialog opened.
                        channelDirectionShow();
                    }

                    @Override
                    public void dialogDismissed() {
                        channelDirectionShow();
                    }
                },
                true, false);

        //选中上次保存的频道，没有则选中第一个
        int position = 0;
        // Channel id saved earlier by SharedPreferceUtil; the last matching index wins, and
        // position 0 is used when nothing matches.
        String selectedID = SharedPreferceUtil.getEPGSelectedChannlID(getActivity());
        if (selectedID != null) {
            for (int i = 0; i < channels.size(); i++) {
                String id = channels.get(i).getId();
                if (selectedID.equals(id)) {
                    position = i;
                }
            }
        }
        mChannelsSpinner.selectChannel(position);
    }

    /**
     * The pos argument is not used. The index is looked up in channels with indexOf, which
     * compares with equals, because pos refers to the spinner's narrowed list; a channel missing
     * from channels gives -1. Both fields are stored before the refresh, which reads the index.
     */
    protected void selectChannel(Channel channel, int position) {
        mCurrentChannelPosition = Arrays.asList(channels).indexOf(channel);
        mCurChannel = channel;

        mChannelSelector.setImageBitmap(ChannelImagesFetchingUtil.getSelectedChannelImage(channel
                .getId
                        ()));
        refreshPrograms(mCurrentDatePositon, mCurrentChannelPosition, true);
    }

    private void refreshPrograms(int currentDatePositon, int currentChannelPosition, boolean
            showLoading) {
        // The running task is destroyed before its fields are rewritten and it is executed again;
        // the same instance serves every refresh.
        destoryProgramFeedTask();
        mProgramTask.iCurrentChannel = currentChannelPosition;
        mProgramTask.iCurrentDate = currentDatePositon;
        mProgramTask.showLoading = showLoading;
        mProgramTask.execute();
    }

    private void destoryProgramFeedTask() {
        if (mProgramTask != null) {
            mProgramTask.destroy();
        }
    }

    @Override
    public void onRetry(View retryView) {
        // Retries with the indices of the last request. They match the current fields, since every
        // caller of refreshPrograms passes mCurrentDatePositon and mCurrentChannelPosition.
        if (mProgramTask != null) {
            refreshPrograms(mProgramTask.getiCurrentDate(), mProgramTask
                    .getiCurrentChannel(), true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.comp_date_spinner:
                if (mDateListView != null) {
                    // VISIBLE closes the list and shows the down arrow; GONE opens it and shows
                    // the up arrow. An INVISIBLE list is left unchanged.
                    if (mDateListView.getVisibility() == View.VISIBLE) {
                        mDateListView.setVisibility(View.GONE);
                        dateDirectionShow();
                    } else if (mDateListView.getVisibility() == View.GONE) {
                        mDateListView.setVisibility(View.VISIBLE);
                        // The adapter is built on first opening and refreshed after that. It is
                        // set again each time so the rows redraw with the current date in bold.
                        if (mDateAdapter == null) {
                            mDateAdapter = new DateAdapter(mWeeks);
                        } else {
                            mDateAdapter.update(mWeeks);
                        }
                        mDateListView.setAdapter(mDateAdapter);
                        mDateAdapter.notifyDataSetChanged();
                        dateDirectionHide();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The up arrow shows while the channel dialog is open.
     */
    private void channelDirectionHide() {
        if (mChannelArrowUp != null && mChannelArrowDown != null) {
            mChannelArrowUp.setVisibility(View.VISIBLE);
            mChannelArrowDown.setVisibility(View.GONE);
        }
    }

    private void channelDirectionShow() {
        if (mChannelArrowUp != null && mChannelArrowDown != null) {
            mChannelArrowUp.setVisibility(View.GONE);
            mChannelArrowDown.setVisibility(View.VISIBLE);
        }
    }

    private void dateDirectionHide() {
        if (mHideDateSpinner != null && mDateSpinner != null) {
            // setCompoundDrawables draws with the drawable's current bounds, so bounds are set to
            // its minimum size first; with empty bounds the arrow would not be drawn.
            mHideDateSpinner.setBounds(0, 0, mHideDateSpinner.getMinimumWidth(), mHideDateSpinner
                    .getMinimumHeight());
            mDateSpinner.setCompoundDrawables(null, null, mHideDateSpinner, null);
        }
    }

    private void dateDirectionShow() {
        if (mShowDateSpinner != null && mDateSpinner != null) {
            mShowDateSpinner.setBounds(0, 0, mShowDateSpinner.getMinimumWidth(), mShowDateSpinner
                    .getMinimumHeight());
            mDateSpinner.setCompoundDrawables(null, null, mShowDateSpinner, null);
        }
    }

    /**
     * Adapter over the programs of the selected day. Rows report themselves as not enabled, so the
     * list treats them as unselectable.
     */
    public class ProgramAdapter extends BaseAdapter {
        private Program[] iPrograms;

        /**
         * A null result is ignored and the previous programs stay in place.
         */
        public void reset(Program[] result) {
            if (result != null) {
                this.iPrograms = result;
            }
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        //判断当前的节目是否已结束
        public boolean isFinal(int position) {
            Date curDate = CustomData.getCurrentInstance().getServerDate();
            Program item = (Program) getItem(position);
            Date endDate = item.getEndDate();
            return endDate.before(curDate);
        }

        //判断当前的节目是否在回放周期内
        public boolean isShowReplayButton(int position) {
            // The replay window is counted in whole hours after the end: an end at 10:00 with
            // server time 11:30 gives 5,400,000 ms, so 1 hour and true. At 10:45 it gives 0 and
            // false; a day later it gives 24 and false. Any exception, such as a missing date,
            // leaves the result false.
            boolean isShow = false;
            try {
                Date curDate = CustomData.getCurrentInstance().getServerDate();
                Program item = (Program) getItem(position);
                Date endDate = item.getEndDate();
                Calendar calendarCur = Calendar.getInstance();
                calendarCur.setTime(curDate);
                Calendar calendarEnd = Calendar.getInstance();
                calendarEnd.setTime(endDate);
                long interval = calendarCur.getTimeInMillis() - calendarEnd.getTimeInMillis();
                // Integer division drops the remainder, so 59 minutes past the end still counts as
                // 0 hours.
                int hours = (int)(interval / 1000 / 60 / 60);
                isShow = (hours > 0 && hours < 24);
            }catch (Exception ex){
                ex.printStackTrace();
            }

            return isShow;
        }

        @Override
        public int getCount() {
            // The count is 0 until the first reset with a non-null array.
            return iPrograms != null ? iPrograms.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return iPrograms != null ? iPrograms[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProgramHolder holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout
                        .item_schedule, parent, false);
                holder = new ProgramHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ProgramHolder) convertView.getTag();
            }

            Program program = iPrograms[position];
            holder.refreshUI(program, convertView);
            // The replay icon shows only for a program that has ended and whose end lies 1 to 23
            // whole hours back.
            if(isFinal(position) && isShowReplayButton(position)) {
                holder.ivReplay.setVisibility(View.VISIBLE);
            } else {
                holder.ivReplay.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    private class ProgramHolder {
        private TextView iTime;
        private TextView iAboveDes;
        private TextView iMiddleDes;
        private TextView iBellowDes;
        private View iDirectorEye;
        private ImageView ivReplay;

        public ProgramHolder(View view) {
            iTime = (TextView) view.findViewById(R.id.item_schedule_program_time);
            iAboveDes = (TextView) view.findViewById(R.id.item_schedule_above_des);
            iMiddleDes = (TextView) view.findViewById(R.id.item_schedule_middle_des);
            iBellowDes = (TextView) view.findViewById(R.id.item_schedule_bellow_des);
            iDirectorEye = view.findViewById(R.id.director_eye);
            ivReplay = (ImageView) view.findViewById(R.id.iv_replay);
        }

        public void refreshUI(Program program, View convertView) {
            if (program != null) {

                String dateStr = program.getsl();
                // The start string is parsed in the configured timezone and printed as HH:mm in
                // the Lisbon zone. The listed times are therefore Lisbon time whatever the
                // device's zone.
                Date datePort = DateUtil.parse(dateStr, "yyyy-MM-dd'T'HH:mm:ss" +
                                ".SSS",
                        ConfigManager.getValue("timezone"),
                        new Locale("PT"));
                String timeStr = DateUtil.format(datePort, "HH:mm", "Europe/Lisbon", new
                        Locale("PT"));
                iTime.setText(timeStr);
                iAboveDes.setText(CommonUtil.converToUpCase(program.getT()));
                iMiddleDes.setText(CommonUtil.converToUpCase(program.getRenewE()));
                iBellowDes.setText(CommonUtil.converToUpCase(program.getEd()));
                // isShowEye picks both the eye icon and the row background.
                if (program.isShowEye()) {
                    iDirectorEye.setVisibility(View.VISIBLE);
                    convertView.setBackgroundResource(R.drawable.bg_live_channels_epg1);
                } else {
                    iDirectorEye.setVisibility(View.GONE);
                    convertView.setBackgroundResource(R.drawable.bg_live_channels_epg2);
                }
            }
        }
    }

    /**
     * Background load of the programs for one date and channel index. refreshPrograms writes its
     * three fields before each run.
     */
    public class ProgramTask extends BaseFragment.BaseTask<Program[]> {
        private int iCurrentDate;
        private int iCurrentChannel;
        private boolean showLoading;

        public ProgramTask(int currentDatePositon, int currentChannelPosition, boolean
                showloading) {
            this.iCurrentDate = currentDatePositon;
            this.iCurrentChannel = currentChannelPosition;
            this.showLoading = showloading;
        }

        @Override
        protected boolean onPreExecute(boolean refreshing) {
            // The full loading view is shown only on request; pull-down refreshes rely on the pull
            // header instead.
            if (showLoading) {
                mLoadingView.showLoading();
            }
            return true;
        }


        @Override
        protected Program[] doInBackground() throws NotFoundException, ConnectionException,
                ParserException {
            Program[] programs = null;
            Programs parsed = new Programs();
            String channelName = "";
            // A null channel entry leaves the channel name empty in the request.
            if (channels[iCurrentChannel] != null) {
                channelName = channels[iCurrentChannel].getSeoName();
            }
            if (mDates != null) {
                // The channel's SEO name and the date, formatted as yyyy/MM/dd in the Lisbon zone,
                // are passed as key/value pairs for the epgFeedUrl entry. When mDates is null
                // nothing is fetched, and the null result ends in the no-data message.
                CommonParser.parse(ConfigManager.getValue("epgFeedUrl", null,
                        new String[]{"channel", channelName},
                        new String[]{"date", DateUtil.format(mDates[iCurrentDate], "yyyy/MM/dd",
                                "Europe/Lisbon", Locale.ENGLISH)}),
                        parsed);
                programs = parsed.getPrograms();
            }
            return programs;
        }

        @Override
        protected void onError(TaskError error, boolean refreshing) {

            // The pull header is stopped in every error branch.
            mListView.onRefreshComplete();
            // Connection errors turn retry on and other errors turn it off. DATA_NOT_FOUND leaves
            // the retry setting as it was last set.
            if (error == TaskError.CONNECTION_ERROR) {
                mLoadingView.setSupportRetryView(true);
                mLoadingView.showError(R.string.LOADING_RETRY);
            } else if (error == TaskError.DATA_NOT_FOUND) {
                mLoadingView.showError(R.string.NO_AVAILABLE_DATA);
            } else {
                mLoadingView.setSupportRetryView(false);
                mLoadingView.showError(R.string.NO_AVAILABLE_DATA);
            }
        }

        @Override
        protected void onPostExecute(Program[] result, boolean refreshing) {
            // The last-updated label uses the device clock, formatted with the US locale as
            // month/day/year and 12-hour time with an AM/PM marker.
            String label = getResources().getString(R.string.REFRESH_PREFIX) + ": " + new
                    SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US).format(Calendar
                    .getInstance().getTime());
            mListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            if (result != null && result.length > 0) {
                show(result);
                mListView.onRefreshComplete();

                // If several programs report themselves live, the last one wins.
                int curEpgPos = -1;
                Date curDate = CustomData.getCurrentInstance().getServerDate();
                for (int i = 0; i < result.length; i++) {
                    Program item = result[i];
                    if (item.isLive(curDate)) {
                        curEpgPos = i;
                    }
                }

                // 没有正在直播的节目时，定位到下一个即将开始的节目
                if (curEpgPos < 0 || curEpgPos >= result.length) {
                    for (int i = 0; i < result.length - 1; i++) {
                        Program item = result[i];
                        Program afterItem = result[i + 1];

                        if (curDate.after(item.getEndDate()) && curDate.before(afterItem
                                .getStartDate())) {
                            curEpgPos = i + 1;
                        }
                    }
                }

                // This runs even with -1, which scrolls to the top.
                currentEpgChanged(curEpgPos);
            } else {
                mLoadingView.setSupportRetryView(false);
                mListView.onRefreshComplete();
                mLoadingView.showError(R.string.NO_AVAILABLE_DATA);
                // Returning here skips showContent so the error message stays visible.
                return;
            }

            mLoadingView.showContent();

        }

        private void currentEpgChanged(final int curEpgPos) {
            // The selection is posted to the current thread's looper, so it runs after this pass,
            // once the list has taken the new data from notifyDataSetChanged.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    final ListView view = mListView.getRefreshableView();
                    // One is added to the program index, so the -1 case selects position 0.
                    view.setSelection(curEpgPos + 1);
                }
            });

        }

        private void show(Program[] result) {
            ScheduleFragment.this.mLoadingView.showContent();
            if (mProgramAdapter != null) {
                mProgramAdapter.reset(result);
                mProgramAdapter.notifyDataSetChanged();
            }
        }

        public int getiCurrentDate() {
            return iCurrentDate;
        }

        public int getiCurrentChannel() {
            return iCurrentChannel;
        }
    }

    private class DateHolder {
        private TextView date;

        public DateHolder(View convertView) {
            date = (TextView) convertView.findViewById(R.id.item_schedule_date_tips);
        }

        /**
         * The row of the current date index is drawn bold and the others in the default typeface.
         */
        public void refreshUI(String item, int position) {
            if (date != null) {
                date.setText(item);

                if (position == mCurrentDatePositon) {
                    date.setTypeface(TypefaceManager.getInstance().getNewsGothicBTBold());
                } else {
                    date.setTypeface(TypefaceManager.getInstance().getDefaultTypeface());
                }
            }
        }
    }

    private class DateAdapter extends BaseAdapter {
        private String[] weeks;

        public DateAdapter(String[] weeks) {
            update(weeks);
        }

        /**
         * The array is only replaced here; onClick calls notifyDataSetChanged afterwards.
         */
        public void update(String[] weeks) {
            this.weeks = weeks;
        }

        @Override
        public int getCount() {
            return weeks != null ? weeks.length : 0;
        }

        @Override
        public String getItem(int position) {
            return weeks != null ? weeks[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DateHolder dateHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(ScheduleFragment.this.getActivity()).inflate(R
                        .layout.item_schedule_date_spinner, parent, false);
                dateHolder = new DateHolder(convertView);
                convertView.setTag(dateHolder);
            } else {
                dateHolder = (DateHolder) convertView.getTag();
            }
            dateHolder.refreshUI(getItem(position), position);
            return convertView;
        }
    }
}
