/*
 * Renders a one-day TV schedule grid for tablets in an NLScheduleView: one row per channel with
 * its logo on the left, a header of 48 half-hour time labels, and one cell per programme showing
 * up to four text lines and status icons. onViewCreated reads the ScheduleConfiguration, derives
 * the width of one half-hour slot and the index of the current slot, attaches ScheduleAdapter
 * (rows and cells from the base fragment) and ScheduleDrawer, then scrolls the grid. The drawer
 * caches each cell's text layouts in mEpgLayout under the programme's hashCode plus 0 to 3, and
 * the cell click listener reads the same keys to decide whether to open the details dialog. Time,
 * channel, schedule and alert change callbacks, and finished logo downloads, all redraw through
 * refreshSchedule.
 */
package com.garlavo.android.sporttv.ui.fragment;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlavo.android.sporttv.K;
import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.application.CustomData;
import com.garlavo.android.sporttv.bean.channels.Channel;
import com.garlavo.android.sporttv.bean.channels.Schedule;
import com.garlavo.android.sporttv.manager.ScheduleManager;
import com.garlavo.android.sporttv.manager.TypefaceManager;
import com.garlavo.android.sporttv.schedule.ScheduleConfiguration;
import com.garlavo.android.sporttv.ui.widget.NLScheduleView;
import com.garlavo.android.sporttv.ui.widget.ScheduleView;
import com.garlavo.android.sporttv.util.ChannelImagesFetchingUtil;
import com.garlavo.android.sporttv.util.ScheduleUtil;
import com.garlavo.common.application.extra.Extras;
import com.garlavo.common.connection.image.ImageFetcher;
import com.garlavo.common.connection.image.ImageFetchingCallback;
import com.garlavo.common.connection.image.ImageTask;
import com.garlavo.common.util.DateUtil;
import com.garlavo.framework.application.config.ConfigManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ScheduleEPGFragmentTablet extends ScheduleEPGFragment_Base {

    /**
     * Shared by the static paint factories, so every text paint gets its typeface from this one
     * manager.
     */
    private static final TypefaceManager mTypefaceManager = TypefaceManager.getInstance();

    /**
     * Reused buffer for the "HH:MM" header labels; drawHeader overwrites the hour and minute
     * digits in place for each slot before drawing it.
     */
    private static final char[] TIME = new char[]{'0', '0', ':', '0', '0'};

    /**
     * Text layouts of every drawn cell. Each programme uses four keys: hashCode for the top line,
     * +1 for the bold line, +2 for the title and +3 for the start time.
     */
    private SparseArray<StaticLayout> mEpgLayout;

    private NLScheduleView mSchedule;

    private ScheduleConfiguration mConfig;

    /**
     * One logo drawer per channel id, so repeated draws of a row share one scaled bitmap once its
     * download finishes.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, ChannelLogoDrawer> channelsLogo = new HashMap<Integer, ChannelLogoDrawer>();

    /**
     * Pixel width of one half-hour column: the full time bar width divided by the 48 slots of a
     * day.
     */
    private int mTimeWidth;

    /**
     * Zero-based half-hour slot of the current time, counted from the start of the schedule's
     * current day; set by updateTime.
     */
    private int mTimeIndex;

    /**
     * Narrowest cell, in pixels, that gets both the eye and replay icons; onViewCreated replaces
     * the default with a dimension resource.
     */
    private int minCellWith = 80;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule_epg_tablet, container, false);
    }

    /**
     * Order matters here: mConfig and mTimeWidth must be set and updateTime run before the scroll
     * offset is computed, and mEpgLayout must exist before the drawer caches anything.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEpgLayout = new SparseArray<StaticLayout>();
        getImageTaskContext().create();

        mConfig = ScheduleConfiguration.getInstance();
        // For example, a 4800 px time bar gives 100 px per half hour.
        mTimeWidth = mConfig.dimen.schedule_time_bar_width / 48;
        minCellWith = getResources().getDimensionPixelSize(R.dimen.schedule_time_min_width);

        mSchedule = (NLScheduleView) view.findViewById(R.id.schedule_epg_view);
        mSchedule.setOnScrollChangedListener(mScrollChanged);

        // The fragment must be created with arguments, and a negative position means no saved
        // scroll offset.
        Bundle args = getArguments();

        int position = args.getInt(Extras.key(K.SCHEDULE.POSITION));

        updateTime();

        initComponent();

        // When the current time falls before the start of the current day, no initial scroll is
        // applied at all, not even the saved position; otherwise the saved position wins over the
        // current slot, e.g. slot 29 at 100 px scrolls to x = 2900.
        if (mTimeIndex >= 0) {
            mSchedule.scrollTo(position >= 0 ? position : mTimeIndex * mTimeWidth, 0);
        }
    }

    /**
     * Forwards each horizontal scroll offset to the base fragment so it can follow which time is
     * in view.
     */
    private NLScheduleView.OnScrollChanged mScrollChanged = new NLScheduleView.OnScrollChanged() {
        @Override
        public void onScrollChanged(int x, int y) {
            notifyTimePositionChanged(x);
        }
    };

    private ScheduleView.OnIndicatorClickListener mOnIndicatorClickListener = new ScheduleView.OnIndicatorClickListener() {
        @Override
        public void onIndicatorClick(ScheduleView view, ScheduleView.Row row) {
        }
    };

    /**
     * The cell's programme is selected on every click; the dialog only opens for cells whose text
     * had to be shortened.
     */
    private ScheduleView.OnCellClickListener mOnCellClickListener = new ScheduleView.OnCellClickListener() {
        @Override
        public void onCellClick(ScheduleView view, ScheduleView.Cell cell) {

            selectEPG((Schedule.EPG) cell);
            if (cell != null) {

                Schedule.EPG epg = (Schedule.EPG) cell;

                // These keys must match the ones drawCell uses when it stores the layouts, or no
                // cell would ever count as truncated.
                StaticLayout topLayout = mEpgLayout.get(epg.hashCode());
                StaticLayout midLayout = mEpgLayout.get(epg.hashCode() + 1);
                StaticLayout titleLayout = mEpgLayout.get(epg.hashCode() + 2);
                StaticLayout timeLayout = mEpgLayout.get(epg.hashCode() + 3);

                // Show the full details when any of the cell's lines was truncated: to "..." or,
                // under ten minutes, to its first character and "."
                if ((epg.duration < 10 * ScheduleUtil.TIME_MILLIS_MINUTE && (topLayout != null || midLayout != null || titleLayout != null))
                        || (topLayout != null && topLayout.getText().toString().contains("..."))
                        || (midLayout != null && midLayout.getText().toString().contains("..."))
                        || (titleLayout != null && titleLayout.getText().toString().contains("..."))
                        || (timeLayout != null && timeLayout.getText().toString().contains("..."))) {
                    ScheduleItemDialogFragmentTablet dialogFragment = ScheduleItemDialogFragmentTablet
                            .newInstance(epg);

                    dialogFragment.show(getChildFragmentManager(), "EPG dialog");
                }
            }


        }
    };

    /**
     * Downloads a channel logo and scales it to the indicator column. init must be called before
     * refreshLogo or a completed fetch, since both use the stored canvas and margins.
     */
    private class ChannelLogoDrawer implements ImageFetchingCallback {
        private Canvas canvas;
        private Paint mLogoPT;
        private int width;
        private int marginX;
        private int marginY;
        private Bitmap scaledBitmap = null;

        public void init(Canvas canvas, Paint logoPT, int width, int height, int marginX, int marginY) {
            this.canvas = canvas;
            this.mLogoPT = logoPT;
            this.width = width;
            this.marginX = marginX;
            this.marginY = marginY;

        }

        @Override
        public void onFetchingStarted(ImageTask image) {
        }

        @Override
        public void onFetchingFailed(ImageTask image, int reason) {
        }

        @Override
        public void onFetchingCanceled(ImageTask image) {
        }

        /**
         * A null bitmap leaves scaledBitmap unset, so the next draw of the row starts another
         * fetch.
         */
        @Override
        public void onFetchingCompleted(ImageTask image, Bitmap bitmap) {
            if (bitmap != null) {
                // For example, a 100 px indicator with a 10 px margin gives an 80 px wide logo.
                int logoWidth = width - marginX * 2;
                scaledBitmap = zoomDrawable(bitmap, logoWidth);
                refreshSchedule();
            }
        }

        /**
         * Scales both axes by the same factor so the aspect ratio is kept. For example, a 160 x 60
         * bitmap scaled to 80 px wide uses factor 0.5 and becomes 80 x 30.
         */
        private Bitmap zoomDrawable(Bitmap bitmap, int w) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            float scaleWidht = ((float) w / width);
            matrix.postScale(scaleWidht, scaleWidht);
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }

        /**
         * Returns false while no scaled logo exists, so the caller knows it must start a fetch;
         * otherwise it draws the logo at the margins on the canvas passed to init.
         */
        public boolean refreshLogo() {
            if (scaledBitmap == null) {
                return false;
            } else {
                canvas.drawBitmap(scaledBitmap, marginX, marginY, mLogoPT);
                refreshSchedule();
                return true;
            }
        }
    }


    /**
     * Must run after mConfig is set, because every size and colour below comes from the
     * configuration.
     */
    private void initComponent() {

        mSchedule.setOnCellClickListener(mOnCellClickListener);
        mSchedule.setOnIndicatorClickListener(mOnIndicatorClickListener);
        mSchedule.setAdapter(new ScheduleAdapter());
        mSchedule.setDrawer(new ScheduleDrawer());
        mSchedule.setHeaderHeight(mConfig.dimen.schedule_header_height);
        mSchedule.setIndicatorWidth(mConfig.dimen.schedule_indicator_width);
        mSchedule.setDividerWidth(mConfig.dimen.schedule_divider_width);
        mSchedule.setDividerHeight(mConfig.dimen.schedule_divider_height);
        mSchedule.setDividerColor(mConfig.color.schedule_divider);
    }

    //// Utils ////

    private static Paint newPaint() {
        return new Paint();
    }

    /**
     * Anti-aliased paints; newTextPaint keeps the default typeface when the manager returns null.
     */
    private static Paint newDefaultTextPaint() {
        return newTextPaint(mTypefaceManager.getDefaultTypeface());
    }

    private static Paint newBoldCondTextPaint() {
        return newTextPaint(mTypefaceManager.getNewsGothicBTBold());
    }

    private static Paint newTextPaint(Typeface typeface) {
        Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (typeface != null) {
            pt.setTypeface(typeface);
        }
        return pt;
    }

    /**
     * Returns a baseline that roughly centres text vertically between top and bottom.
     * FontMetrics.top is negative, so with bottom 40, metrics.bottom 8 and metrics.top -30 the
     * result is round((40 - 8 + 30) / 2) = 31.
     */
    private static int getBaseline(int top, int bottom, Paint pt) {
        Paint.FontMetrics metrics = pt.getFontMetrics();
        return Math.round((bottom - metrics.bottom - metrics.top) / 2) + top;
    }

    /**
     * Builds a rectangle measured back from the origin as a bottom-right anchor: width 20, height
     * 20, right margin 5 and bottom margin 5 give (-25, -25, -5, -5). drawIcon later shifts it by
     * the cell size to land inside the cell's bottom-right corner.
     */
    private static Rect getBounds_RB(int width, int height, int right, int bottom) {
        return new Rect(-width - right, -height - bottom, -right, -bottom);
    }

    /**
     * For example, at 14:45 the elapsed time since the day start is 29.5 half hours, which gives
     * slot 29, the 14:30 column.
     */
    private void updateTime() {
        long cDate = getCurrentTime();

        // Index of the current half-hour slot since the start of the current day
        long milis = ScheduleManager.getInstance().convertTime(ScheduleManager.getInstance().getCurrentDay());
        mTimeIndex = (int) Math.floor((cDate - milis) / ScheduleUtil.TIME_MILLIS_HALF_HOUR);


    }

    /**
     * Clearing the view lets refreshSchedule ignore later data changes and logo downloads once the
     * view is gone.
     */
    @Override
    public void onDestroyView() {
        mSchedule = null;
        super.onDestroyView();
    }

    /**
     * The slot index is recomputed first so the redraw highlights the new current half hour.
     */
    @Override
    protected void onTimeChanged() {
        updateTime();
        refreshSchedule();
    }

    @Override
    protected void onChannelsChanged() {
        refreshSchedule();
    }

    @Override
    protected void onScheduleChanged() {
        refreshSchedule();
    }

    @Override
    protected void onAlertChanged() {
        refreshSchedule();
    }

    /**
     * Every redraw request in this class goes through here and does nothing while there is no
     * view.
     */
    private void refreshSchedule() {
        if (mSchedule != null) {
            mSchedule.notifyDataSetChanged();
        }
    }

    /// Adapters ///

    private class ScheduleAdapter extends ScheduleView.ScheduleAdapter {

        /**
         * All rows share the full day width and one fixed row height from the configuration.
         */
        @Override
        public int getWidth() {
            return mConfig.dimen.schedule_time_bar_width;
        }

        @Override
        public int getRowsCount() {
            return getChannelsCount();
        }

        @Override
        public int getRowHeight(int row) {
            return mConfig.dimen.schedule_row_height;
        }

        @Override
        public Channel getRow(int row) {
            return ScheduleEPGFragmentTablet.this.getChannel(row);
        }

        /**
         * Cells are the programmes of the row's channel, as supplied by the base fragment.
         */
        @Override
        public Schedule.EPG[] getCells(int row) {
            return getEPGs(getChannel(row));
        }

    }

    /// Drawers ///

    private class ScheduleDrawer extends ScheduleView.ScheduleDrawer {

        // Paints
        private final Paint mDividerPT = newPaint();
        /**
         * The time paints share one size and differ only in colour between normal and current
         * slots. Each cell text line has its own paint, and mEPGSelectedPT replaces all of them in
         * the selected channel's row.
         */
        private final Paint mTimePT = newDefaultTextPaint();
        private final Paint mTimeSelPT = newBoldCondTextPaint();
        private final Paint mRowPT = newDefaultTextPaint();
        private final Paint mRowDisPT = newDefaultTextPaint();
        private final Paint mLogoPT = newPaint();
        private final Paint mEPGCommonPT = newDefaultTextPaint();
        private final Paint mEPGBoldPT = newBoldCondTextPaint();
        private final Paint mEPGTimePT = newDefaultTextPaint();
        private final Paint mEPGDisPT = newDefaultTextPaint();
        private final Paint mEPGSelectedPT = newDefaultTextPaint();

        // Drawables
        private final Resources mResources = getResources();
        /**
         * The alert drawable is the replay icon; mEPGDirectorEyeDrawable marks eye programmes.
         */
        private final Drawable mEPGAlertDrawable = mResources.getDrawable(R.drawable.tv_replay);
        private final Drawable mEPGDirectorEyeDrawable = mResources.getDrawable(R.drawable.icon_director_eye);

        // Rects
        private final Rect mEPGAlertRect = getBounds_RB(mConfig.dimen.schedule_epg_alert_width, mConfig.dimen
                .schedule_epg_alert_height, mConfig.dimen.schedule_epg_alert_margin_right, mConfig.dimen
                .schedule_epg_alert_margin_bottom);
        /**
         * Sits directly left of mEPGAlertRect: its right margin adds one icon width and a second
         * margin, so when both icons show they sit side by side with one margin between them.
         */
        private final Rect mReplayRect = getBounds_RB(mConfig.dimen.schedule_epg_alert_width, mConfig.dimen
                .schedule_epg_alert_height, mConfig.dimen.schedule_epg_alert_margin_right * 2 + mConfig.dimen
                .schedule_epg_alert_width, mConfig.dimen.schedule_epg_alert_margin_bottom);

        // Baselines
        private final int mTimeBaseLine;
        private final int mRowBaseLine;


        ScheduleDrawer() {
            mDividerPT.setColor(mConfig.color.schedule_divider);
            mTimePT.setFakeBoldText(true);
            mTimePT.setTextSize(mConfig.dimen.schedule_time_text_size);
            mTimePT.setColor(mConfig.color.schedule_time_text);
            mTimeSelPT.setFakeBoldText(true);
            mTimeSelPT.setTextSize(mConfig.dimen.schedule_time_text_size);
            mTimeSelPT.setColor(mConfig.color.schedule_time_text_selected);
            // Baselines are computed once after the paints get their text sizes, since getBaseline
            // reads the paint's font metrics.
            mTimeBaseLine = getBaseline(0, mConfig.dimen.schedule_header_height, mTimePT);
            TypefaceManager tf = TypefaceManager.getInstance();
            mRowPT.setTypeface(tf.getNewsGothicBTBold());
            mRowPT.setTextSize(mConfig.dimen.schedule_channel_text_size);
            mRowPT.setColor(mConfig.color.schedule_channel_text);
            mRowDisPT.setTypeface(tf.getNewsGothicBTBold());
            mRowDisPT.setTextSize(mConfig.dimen.schedule_channel_text_size);
            mRowDisPT.setColor(mConfig.color.schedule_channel_text_disabled);
            mRowBaseLine = getBaseline(0, mConfig.dimen.schedule_row_height, mRowPT);
            mEPGCommonPT.setFakeBoldText(true);
            mEPGCommonPT.setTextSize(mConfig.dimen.schedule_epg_text_size);
            mEPGCommonPT.setColor(mConfig.color.schedule_epg_text);
            mEPGBoldPT.setFakeBoldText(true);
            mEPGBoldPT.setTextSize(mConfig.dimen.shcedule_epg_bold_text_size);
            mEPGBoldPT.setColor(mConfig.color.schedule_epg_bold_text);
            mEPGTimePT.setFakeBoldText(true);
            mEPGTimePT.setTextSize(mConfig.dimen.schedule_epg_text_size);
            mEPGTimePT.setColor(mConfig.color.schedule_epg_time_text);
            mEPGDisPT.setTextSize(mConfig.dimen.schedule_epg_text_size);
            mEPGDisPT.setColor(mConfig.color.schedule_epg_text_disabled);

            mEPGSelectedPT.setTextSize(mConfig.dimen.schedule_epg_text_size);
            mEPGSelectedPT.setColor(mConfig.color.schedule_epg_text_selected);
        }

        @Override
        protected void drawTitle(Canvas canvas, int x, int y, boolean selected) {
            canvas.drawColor(mConfig.color.schedule_epg_header_time_background);
        }

        //Draw Channel Logo
        @Override
        protected void drawIndicator(Canvas canvas, ScheduleView.Row row, boolean selected) {
            // A cached logo from ChannelImagesFetchingUtil is drawn directly, with its vertical
            // centre on the row baseline.
            Channel channel = (Channel) row;
            if (channel == null) {
                return;
            }

            Bitmap logo = ChannelImagesFetchingUtil.getUnselectedChannelImage(channel.getId());
            if (logo != null) {
                canvas.drawBitmap(logo, mConfig.dimen.schedule_channel_margin_left, mRowBaseLine - logo
                        .getHeight() / 2, mLogoPT);
            } else {
                // Without a cached logo the row falls back to a per-channel ChannelLogoDrawer,
                // re-initialised with the current canvas on each draw.
                Integer cid = Integer.valueOf(channel.getId());
                ChannelLogoDrawer callback = channelsLogo.get(cid);
                if (callback == null) {
                    callback = new ChannelLogoDrawer();
                    channelsLogo.put(cid, callback);
                }
                // The URL comes from the "channelImageUnselectedUrl" configuration value with the
                // channel id substituted for the "id" parameter.
                String url = ConfigManager.getValue("channelImageUnselectedUrl", null, new String[][]{{ "id", channel.getId() }});
                callback.init(canvas, mLogoPT, mConfig.dimen.schedule_indicator_width, mConfig.dimen
                        .schedule_row_height, mConfig.dimen.schedule_channel_margin_left, mRowBaseLine - 20);
                // A new fetch starts whenever the drawer has no scaled logo yet; on completion the
                // drawer triggers a redraw, and the next draw paints the logo through refreshLogo.
                if (!callback.refreshLogo()) {
                    ImageTask task = obtainImageTask();
                    task.uri = url;
                    task.callback = callback;
                    ImageFetcher.getTemporaryFetcher().execute(task);
                }
            }
        }

        //Draw Schedule Time header
        @Override
        protected void drawHeader(Canvas canvas, int startX, int endX) {
            // Only the slots overlapping the visible range are drawn, clamped to slots 0 to 47.
            // For example, with 100 px slots and a view from x = 250 to 730, slots 2 to 8 are
            // drawn.
            final int dWidth = mConfig.dimen.schedule_divider_width;
            final int tWidth = mTimeWidth;
            final int startTime = Math.max((int) Math.floor((float) startX / tWidth), 0);
            final int endTime = Math.min((int) Math.ceil((float) endX / tWidth), 47);
            int drawX = startTime * tWidth;
            int y = mTimeBaseLine;
            int height = this.height;
            int selectTime = mTimeIndex;
            Paint pt = mTimePT;
            Paint dpt = mDividerPT;
            char[] time = TIME;
            int size = time.length;
            // drawTimeX tracks each slot's divider and drawTimeX2 its label; both move one slot
            // width per iteration.
            int drawTimeX = drawX - dWidth;
            int drawTimeX2 = drawX + mConfig.dimen.schedule_time_text_margin_left;
            canvas.drawColor(mConfig.color.schedule_epg_header_time_background);
            for (int i = startTime; i <= endTime; i = i + 1) {
                // Slot i covers hour i / 2, split into tens and units. For example, slot 19 gives
                // hour 9: the tens digit 0 becomes a space and the label reads " 9:30"; slot 26
                // reads "13:00".
                int time0 = i % 48 / 2 % 24 / 10;
                int time1 = i % 48 / 2 % 24 % 10;
                time[0] = (char) (time0 + '0');
                time[0] = time[0] == '0' ? ' ' : time[0];
                time[1] = (char) (time1 + '0');
                // Even slots start on the hour and odd slots on the half hour.
                time[3] = (i % 2) == 0 ? '0' : '3';
                if (i == selectTime) {
                    canvas.drawText(time, 0, size, drawTimeX2, y, mTimeSelPT);
                } else {
                    canvas.drawText(time, 0, size, drawTimeX2, y, pt);

                }
                drawTimeX += tWidth;
                drawTimeX2 += tWidth;
                // Each slot gets a divider on its right edge, except the last slot of the day.
                if (i != 47) {
                    canvas.drawRect(drawTimeX, 0, drawTimeX + dWidth, height, dpt);
                }
            }
        }

        @Override
        protected void drawForeground(Canvas canvas, int startX, int startY) {
            // Draw Schedule left drop shadow
            Drawable shadowDrawable = mResources.getDrawable(R.drawable.schedule_date_shadow_tablet);
            // The shadow fades in as the grid scrolls right: alpha = startX / shadowWidth * 255,
            // capped at 255. For example, a 20 px shadow at startX 10 gets alpha 127, and nothing
            // is drawn at startX 0.
            if (null != shadowDrawable) {
                int shadowWidth = shadowDrawable.getIntrinsicWidth();
                if (shadowWidth > 0) {
                    float ratio = ((float) startX) / shadowWidth;
                    int alpha = (int) (ratio * 255);

                    if (alpha > 0) {
                        alpha = alpha > 255 ? 255 : alpha;
                        shadowDrawable.setAlpha(alpha);
                        // Adding startX and startY to the offsets keeps the shadow pinned just
                        // right of the channel column and below the header while the content
                        // scrolls.
                        int fixPosX = mConfig.dimen.schedule_indicator_width;
                        int fixPosY = mConfig.dimen.schedule_header_height;
                        shadowDrawable.setBounds(fixPosX + startX, fixPosY + startY, fixPosX + startX +
                                shadowWidth, height + fixPosY + startY);
                        shadowDrawable.draw(canvas);
                    }

                }

            }
        }

        /**
         * Draws four stacked text lines, each with its own cached layout, then the status icons.
         * Each line is shortened by getRenewText to fit the programme's length, and the shortened
         * layout replaces the cached one, so the click listener sees the same text that was drawn.
         */
        @Override
        protected void drawCell(Canvas canvas, ScheduleView.Cell cell, ScheduleView.Row row, boolean selected) {

            Schedule.EPG epg = (Schedule.EPG) cell;
            Channel ch = (Channel) row;
            // Eye programmes get their own background colour.
            if (epg.isShowEye) {
                canvas.drawColor(mConfig.color.schedule_epg_background_eye);
            } else {
                canvas.drawColor(mConfig.color.schedule_epg_background_common);
            }

            final int marginLeft = mConfig.dimen.schedule_epg_text_margin_left;
            final int marginTop = mConfig.dimen.schedule_epg_text_margin_top;
            final int marginButtom = mConfig.dimen.schedule_epg_text_margin_buttom;

            int hashTopCode = epg.hashCode();
            Paint mParamsPT = isChannelSelected(ch) ? mEPGSelectedPT : mEPGCommonPT;
            StaticLayout topLayout = mEpgLayout.get(hashTopCode);

            // The layout is built on the first draw, and again when the cell's paint colour changes
            // with the selected channel, with width equal to the cell width minus the left text
            // margin.
            if ((topLayout == null || topLayout.getPaint().getColor() != mParamsPT.getColor()) && !TextUtils.isEmpty(epg.textED)) {
                topLayout = new StaticLayout(epg.textED, new TextPaint(mParamsPT), width - marginLeft, Layout
                        .Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                mEpgLayout.put(hashTopCode, topLayout);
            }
            // A non-null result replaces the cached layout with one built from the shortened text;
            // null keeps the current layout as it is.
            if (null != topLayout) {
                CharSequence topText = getRenewText(topLayout, epg);
                if (!TextUtils.isEmpty(topText)) {
                    topLayout = new StaticLayout(topText, new TextPaint(mParamsPT), width - marginLeft, Layout
                            .Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                    mEpgLayout.put(hashTopCode, topLayout);
                }
                // The top line sits the top margin plus half the bold text size below the cell
                // top; each translate is undone right after drawing so the next line starts from
                // the cell origin.
                int fixPosY = marginTop + mConfig.dimen.shcedule_epg_bold_text_size / 2;
                canvas.translate(marginLeft, fixPosY);
                topLayout.draw(canvas);

                canvas.translate(-marginLeft, -fixPosY);

            }


            // The bold line uses the bold paint unless the row belongs to the selected channel,
            // and is centred vertically, then raised by half the bold text size.
            int hashBoldCode = epg.hashCode() + 1;
            mParamsPT = isChannelSelected(ch) ? mEPGSelectedPT : mEPGBoldPT;
            StaticLayout boldLayout = mEpgLayout.get(hashBoldCode);

            if ((boldLayout == null || boldLayout.getPaint().getColor() != mParamsPT.getColor()) && !TextUtils.isEmpty(epg.textE)) {
                boldLayout = new StaticLayout(epg.textE, new TextPaint(mParamsPT), width - marginLeft, Layout
                        .Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                mEpgLayout.put(hashBoldCode, boldLayout);
            }
            if (null != boldLayout) {
                CharSequence text = getRenewText(boldLayout, epg);
                if (!TextUtils.isEmpty(text)) {
                    boldLayout = new StaticLayout(text, new TextPaint(mParamsPT), width - marginLeft, Layout
                            .Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                    mEpgLayout.put(hashBoldCode, boldLayout);
                }
                int descTotalHeight = boldLayout.getHeight();
                int fixPosY = (height - descTotalHeight) / 2 - mConfig.dimen.shcedule_epg_bold_text_size / 2;
                canvas.translate(marginLeft, fixPosY);
                boldLayout.draw(canvas);
                canvas.translate(-marginLeft, -fixPosY);
            }


            // The title is placed one bold text size plus the top margin below the vertically
            // centred position, i.e. under the bold line.
            int hashTitleCode = epg.hashCode() + 2;
            mParamsPT = isChannelSelected(ch) ? mEPGSelectedPT : mEPGCommonPT;
            StaticLayout titleLayout = mEpgLayout.get(hashTitleCode);
            if ((titleLayout == null || titleLayout.getPaint().getColor() != mParamsPT.getColor()) && !TextUtils.isEmpty(epg.textT)) {
                titleLayout = new StaticLayout(epg.textT == null ? epg.textE : epg.textT, new TextPaint
                        (mParamsPT), width - marginLeft, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                mEpgLayout.put(hashTitleCode, titleLayout);
            }
            if (null != titleLayout) {
                CharSequence text = getRenewText(titleLayout, epg);
                if (!TextUtils.isEmpty(text)) {
                    titleLayout = new StaticLayout(text, new TextPaint(mParamsPT), width - marginLeft, Layout
                            .Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                    mEpgLayout.put(hashTitleCode, titleLayout);
                }
                int fixPosY = (height - titleLayout.getHeight()) / 2 + mConfig.dimen
                        .shcedule_epg_bold_text_size + marginTop;
                canvas.translate(marginLeft, fixPosY);
                titleLayout.draw(canvas);
                canvas.translate(-marginLeft, -fixPosY);
            }

            // Unlike the other lines, the start time layout is always built, and it is never
            // shortened.
            int hashStartTimeCode = epg.hashCode() + 3;
            mParamsPT = isChannelSelected(ch) ? mEPGSelectedPT : mEPGTimePT;
            StaticLayout startTimeLayout = mEpgLayout.get(hashStartTimeCode);
            if (startTimeLayout == null || startTimeLayout.getPaint().getColor() != mParamsPT.getColor()) {
                startTimeLayout = new StaticLayout(getStartTimeFormat(epg.startTime), new TextPaint(mParamsPT),
                        width - marginLeft, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                mEpgLayout.put(hashStartTimeCode, startTimeLayout);
            }
            if (null != startTimeLayout) {
                // Anchored from the cell bottom: bottom margin plus half the bold text size above
                // it.
                int fixPosY = height - marginButtom - mConfig.dimen.shcedule_epg_bold_text_size / 2;
                canvas.translate(marginLeft, fixPosY);
                startTimeLayout.draw(canvas);
                canvas.translate(-marginLeft, -fixPosY);
            }


            // True for programmes of 30 minutes or less; drawIcon then shifts their icons 6 px
            // further right and down.
            boolean isLessThanHalfAnHour = (epg.duration > ScheduleUtil.TIME_MILLIS_HALF_HOUR) ? false : true;
            Date currentDate = CustomData.getCurrentInstance().getServerDate();
            // Whole hours since the programme ended, by server time. A show that ended 90 minutes
            // ago gives 1 and gets the replay icon; one that ended 30 minutes ago gives 0 and does
            // not, nor does one that ended 24 or more hours ago.
            int hours = (int) ((currentDate.getTime() - epg.endTime) / 1000 / 60 / 60);
            boolean isShowReplay = hours > 0 && hours < 24;
            // Eye programmes always show the eye icon in the rightmost slot; the replay icon is
            // added to its left only when replay applies and the cell is at least minCellWith
            // wide.
            if (epg.isShowEye) {
                if ((epg.computedRight - epg.computedLeft) >= minCellWith && isShowReplay) {
                    drawIcon(canvas, mEPGDirectorEyeDrawable, mEPGAlertRect, isLessThanHalfAnHour);
                    drawIcon(canvas, mEPGAlertDrawable, mReplayRect, isLessThanHalfAnHour);
                } else {
                    drawIcon(canvas, mEPGDirectorEyeDrawable, mEPGAlertRect, isLessThanHalfAnHour);
                }
            } else if (isShowReplay) {
                drawIcon(canvas, mEPGAlertDrawable, mEPGAlertRect, isLessThanHalfAnHour);
            }
        }

        /**
         * Allows two lines for programmes over 30 minutes, one line from 10 to 30 minutes, and
         * cuts programmes under 10 minutes to their first character plus ".". When the layout has
         * more lines than allowed, the text is cut three characters before the end of the last
         * allowed line and "..." is appended; otherwise it returns null.
         */
        private CharSequence getRenewText(StaticLayout staticLayout, Schedule.EPG epg) {

            int renewLineCount = 1;
            CharSequence text = staticLayout.getText();
            if (epg.duration > ScheduleUtil.TIME_MILLIS_HALF_HOUR) {
                renewLineCount = 2;
            } else if (epg.duration < 10 * ScheduleUtil.TIME_MILLIS_MINUTE) {
                if (!TextUtils.isEmpty(text)) {
                    // Applying this again to "X." yields "X." once more, so repeated draws keep
                    // the same short text.
                    return text.subSequence(0, 1) + ".";
                }
            } else {
                renewLineCount = 1;
            }


            if (staticLayout.getLineCount() > renewLineCount && !TextUtils.isEmpty(text)) {

                int maxTextLength = text.length();
                // For example, with two lines allowed and the first two lines ending at character
                // 42 of 80, the result is the first 39 characters plus "...".
                int maxLineStart = staticLayout.getLineEnd(renewLineCount - 1);
                maxLineStart = maxLineStart - 3;
                // A cut point at 0 or below, or at or past the end of the text, leaves the text
                // unchanged.
                if (maxLineStart < maxTextLength && maxLineStart > 0) {
                    CharSequence subText = text.subSequence(0, maxLineStart);
                    return subText + "...";
                }
            }
            return null;
        }

        /**
         * Formats the start time as 24-hour "HH:mm" in the time zone given by the "timezone"
         * configuration value.
         */
        private String getStartTimeFormat(long startTime) {
            return DateUtil.format(new Date(startTime), "HH:mm", ConfigManager.getValue("timezone"), Locale
                    .getDefault());
        }

        /**
         * Compares against the channel id selected in the base fragment; this chooses
         * mEPGSelectedPT, and the colour change makes drawCell rebuild the cached layouts.
         */
        private boolean isChannelSelected(Channel channel) {
            return channel.getId().equals(mSelectedChannelId);
        }

        /**
         * The shared rect holds negative bottom-right offsets; shifting it by the drawer's width
         * and height moves it into the cell's bottom-right corner.
         */
        private void drawIcon(Canvas canvas, Drawable iconDrawable, Rect rect, boolean isLessThanHalfAnHour) {

            int addx = 0;
            int addy = 0;
            if (isLessThanHalfAnHour) {
                addx = width + 6;
                addy = height + 6;
            } else {
                addx = width;
                addy = height;
            }
            // The rect is a field reused for every cell, so the offset is undone after drawing;
            // without that the shifts would add up on each draw.
            rect.offset(addx, addy);
            iconDrawable.setBounds(rect);
            iconDrawable.draw(canvas);
            rect.offset(-addx, -addy);
        }

    }


}
