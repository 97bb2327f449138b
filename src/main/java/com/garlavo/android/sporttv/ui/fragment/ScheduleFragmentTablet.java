/*
 * Runs the tablet schedule screen, which has a horizontal strip of day entries mixed with
 * month-title entries above a child fragment that lists one day's programmes. When the view is
 * created it stores today's day in ScheduleManager, reads the rewind range from config, builds the
 * strip and opens the current day through showEPG. showEPG swaps the child fragment only when the
 * day changes, and passes along the last time position that the previous child reported through
 * mTimeChangedListener. A DayEvent reloads the strip's entries, and scrolling moves the floating
 * month label and updates its text.
 */
package com.garlavo.android.sporttv.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlavo.android.sporttv.C;
import com.garlavo.android.sporttv.K;
import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.event.DayEvent;
import com.garlavo.android.sporttv.manager.ScheduleManager;
import com.garlavo.android.sporttv.manager.TypefaceManager;
import com.garlavo.android.sporttv.ui.widget.AdapterHorizScrollView;
import com.garlavo.android.sporttv.ui.widget.AdapterLayout;
import com.garlavo.android.sporttv.util.ScheduleUtil;
import com.garlavo.common.application.extra.Extras;
import com.garlavo.common.util.ParseUtil;
import com.garlavo.framework.application.config.ConfigManager;
import com.nineoldandroids.view.ViewHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScheduleFragmentTablet extends EventBusFragment {


    /**
     * Fallback start index, used when the scheduleRange config value is absent or has fewer than
     * two comma-separated fields.
     */
    private static final int DEFAULT_REWIND_RANGE = 3;


    private TextView mTitleStub;

    private AdapterHorizScrollView mTitleList;

    private LinearLayout ll_month_title;

    /**
     * Day value of the entry now shown. showEPG compares against it to skip reloading the same
     * day, and the adapter uses it to mark the selected entry.
     */
    private int mCurrentDay;

    /**
     * Index that initTitleComponent selects when no day entry matches the current day.
     */
    private int mStartIndex;

    /**
     * Time position last reported by the child schedule fragment. It is -1 until the first report,
     * and it is passed to each newly created child.
     */
    private int mTimePosition = - 1;

    private List<TitleItem> mItems = new ArrayList<TitleItem>();

    /**
     * Month-title entries are headers, so taps on them are ignored.
     */
    private final AdapterLayout.OnItemClickListener mOnItemClickListener = new AdapterLayout.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterLayout parent, final View v, final int position) {
            final TitleItem item = ((TitleAdapter)parent.getAdapter()).getItem(position);
            if (item != null && !item.isMonthTitle) {
                showEPG(item.day, position);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule_tablet, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Reset to 0 so that the showEPG call in initTitleComponent counts the current day as a
        // change and creates the child fragment, unless the current day itself converts to 0.
        mCurrentDay = 0;
        ScheduleManager scheduleManager = ScheduleManager.getInstance();
        long currentTime = ScheduleUtil.getCurrentTime();
        scheduleManager.setCurrentDay(ScheduleUtil.dayConversion(currentTime));
        readScheduleRange();
        initTitleComponent();
    }

    @Override
    protected int getEventBusType() {
        return C.EVENT_BUS_TYPE_VIEW;
    }

    public void onEvent(final DayEvent event) {
        computeDates();
        // Events can arrive before the view exists, or after onDestroyView has run with this field
        // still set.
        if (mTitleList != null) {
            ((TitleAdapter)mTitleList.getAdapter()).notifyDataSetChanged();
        }
    }

    private void computeDates() {
        // Refills the list the strip's adapter holds.
        mItems.clear();
        mItems.addAll(ScheduleUtil.getEPGTitle());
    }


    /**
     * Uses the first field of a value such as "5,7" as the rewind, giving mStartIndex 5. A single
     * field like "5", or a missing value, keeps 3. The parse call passes 0 as its fallback.
     */
    private void readScheduleRange() {
        int rewind = DEFAULT_REWIND_RANGE;
        final String scheduleRange = ConfigManager.getValue("scheduleRange");

        if (scheduleRange != null) {
            final String[] rangeArray = scheduleRange.split(",");
            if (rangeArray.length >= 2) {
                rewind = ParseUtil.parseInt(rangeArray[0], 0);
            }
        }
        mStartIndex = rewind;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        trackPageViewed("Schedule");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        outPageView("Schedule");
    }


    /**
     * Does nothing if the view is gone. Listeners are attached before the adapter is set, and the
     * strip opens at the current day's entry.
     */
    private void initTitleComponent() {
        // Depends on getView(), so this must run from onViewCreated or later.
        final View rootView = getView();
        if (rootView != null) {
            ll_month_title = (LinearLayout)rootView.findViewById(R.id.ll_month_title);
            mTitleList = (AdapterHorizScrollView)rootView.findViewById(R.id.schedule_title);
            mTitleList.setOnItemClickListener(mOnItemClickListener);
            mTitleList.setOnScrollChangedListener(onScrollChangedListener);
            mTitleStub = (TextView)rootView.findViewById(R.id.schedule_title_stub);
            mTitleStub.setTypeface(TypefaceManager.getInstance().getDefaultTypeface());
            mTitleStub.setText(getTitleStub());
            ll_month_title.setVisibility(View.VISIBLE);
            mItems.clear();
            // The adapter receives this same list, which is why computeDates refills it in place
            // instead of replacing it.
            mItems = ScheduleUtil.getEPGTitle();
            final TitleAdapter adapter = new TitleAdapter(mItems);
            mTitleList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // The strip holds month-title entries too, so the current day's position is looked up.
            int index = mStartIndex;
            // There is no break, so if several entries share the current day, the last one is
            // selected.
            for (int i = 0; i < mItems.size(); i++) {
                if (!mItems.get(i).isMonthTitle && mItems.get(i).day == ScheduleManager.getInstance().getCurrentDay()) {
                    index = i;
                }
            }
            showEPG(ScheduleManager.getInstance().getCurrentDay(), index);
        }
    }

    public String getTitleStub() {
        return getTitleStub(0);
    }

    public String getMonthTitle(Date date) {
        SimpleDateFormat sf = new SimpleDateFormat("MMMM yyyy", new Locale("pt"));
        sf.setTimeZone(ScheduleUtil.getTimeZone());
        String temp = sf.format(date);
        String titleStub;
        if (temp != null) {
            titleStub = temp.toUpperCase(new Locale("pt"));
        } else {
            titleStub = "";
        }
        return titleStub;
    }

    /**
     * The search for mCurrentDay only sets the fallback date. Any days value inside the array's
     * bounds then overrides it, so getTitleStub() always formats dates[0] when dates is non-empty.
     * The result is the uppercase Portuguese month and year in the schedule time zone, or "" when
     * there are no dates.
     */
    public String getTitleStub(int days) {
        final SimpleDateFormat sf = new SimpleDateFormat("MMMM yyyy", new Locale("pt"));
        sf.setTimeZone(ScheduleUtil.getTimeZone());
        String titleStub = "";

        final Date[] dates = ScheduleUtil.getDates();
        if (dates == null || dates.length == 0) {
            return titleStub;
        }

        Date currentDate = dates[0];
        for (int i = 0; i < dates.length; i++) {
            if (mCurrentDay == ScheduleUtil.dayConversion(dates[i].getTime())) {
                currentDate = dates[i];
                break;
            }
        }

        if (days >= 0 && days < dates.length) {
            currentDate = dates[days];
        }
        if (currentDate == null) {
            return titleStub;
        }

        final String temp = sf.format(currentDate);
        if (temp != null) {
            titleStub = temp.toUpperCase(new Locale("pt"));
        } else {
            titleStub = "";
        }

        return titleStub;
    }

    /**
     * index is the strip position to select, and it can differ from day because month-title
     * entries sit in the strip.
     */
    private void showEPG(int day, int index) {
        if (mCurrentDay != day) {
            mCurrentDay = day;
            final FragmentManager manager = getChildFragmentManager();
            final FragmentTransaction trans = manager.beginTransaction();
            final ScheduleEPGFragment_Base fragment = new ScheduleEPGFragmentTablet();
            // Animations must be set on the transaction before replace() so that they apply to it.
            trans.setCustomAnimations(R.anim.common_enter, R.anim.common_exit);
            fragment.setOnTimePositionListener(mTimeChangedListener);
            final Bundle arguments = new Bundle();
            arguments.putInt(Extras.key(K.SCHEDULE.DAY), day);
            arguments.putInt(Extras.key(K.SCHEDULE.POSITION), mTimePosition);
            fragment.setArguments(arguments);
            trans.replace(R.id.schedule_epg_fragment_container, fragment);
            trans.commit();
            // The adapter is notified after mCurrentDay changes so that rows re-render with the
            // new bold and indicator state.
            mTitleList.setSelection(index);
            ((TitleAdapter)mTitleList.getAdapter()).notifyDataSetChanged();
        }
    }

    private AdapterHorizScrollView.OnScrollChangedListener onScrollChangedListener = new AdapterHorizScrollView.OnScrollChangedListener(){

        @Override
        public void onScrollChanged(final int x, final int y, final int oldx, final int oldy) {
            try {
                // The label shows the month of the entry at the strip's current item position, and
                // it shifts left by getPosMonthX() pixels. Any failure here, such as an index
                // outside mItems, is printed and the scroll continues.
                final int position = mTitleList.getItemPosition();
                mTitleStub.setText(getMonthTitle(mItems.get(position).date));
                ViewHelper.setTranslationX(ll_month_title, -mTitleList.getPosMonthX());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private class TitleAdapter extends BaseAdapter {

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final List<TitleItem> items;

        TitleAdapter(final List<TitleItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null or empty list yields a count of 0.
            return items == null || items.size() == 0 ? 0 : items.size();
        }

        @Override
        public TitleItem getItem(final int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View retView = convertView;
            if (retView == null) {
                retView = inflater.inflate(R.layout.item_schedule_epg_title, parent, false);
            }
            final TitleItem item = getItem(position);
            final View director = retView.findViewById(R.id.director);
            // Only the first entry hides its separator.
            if (position == 0) {
                View separator = retView.findViewById(R.id.separator);
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
            }
            final TextView daTextView = (TextView)retView.findViewById(R.id.description);
            final TextView tvMonthTitle = (TextView)retView.findViewById(R.id.schedule_title_stub);
            tvMonthTitle.setText(getMonthTitle(item.date));
            daTextView.setText(item.description);
            // An entry counts as selected when its day equals mCurrentDay. Month-title entries are
            // then forced to show only the month text, with the indicator invisible.
            final boolean isSelected = item.day == mCurrentDay;
            if (isSelected) {
                daTextView.setTypeface(TypefaceManager.getInstance().getNewsGothicBTBold());
                director.setVisibility(View.VISIBLE);
            } else {
                daTextView.setTypeface(TypefaceManager.getInstance().getDefaultTypeface());
                director.setVisibility(View.INVISIBLE);
            }
            if (item.isMonthTitle()) {
                tvMonthTitle.setVisibility(View.VISIBLE);
                daTextView.setVisibility(View.GONE);
                director.setVisibility(View.INVISIBLE);
            } else {
                tvMonthTitle.setVisibility(View.GONE);
                daTextView.setVisibility(View.VISIBLE);
            }
            // Stores the entry on the row view under R.id.tag_data.
            retView.setTag(R.id.tag_data, item);
            return retView;
        }
    }

    /**
     * A strip entry. It is either a day, with day, description and date set, or a month header,
     * where isMonthTitle is true and date gives the month shown.
     */
    public static class TitleItem {
        public int day;
        public String description;
        public Date date;
        public boolean isMonthTitle = false;

        public boolean isMonthTitle() {
            return isMonthTitle;
        }
    }

    /**
     * Stores each reported position so that the next day's fragment opens at the same time
     * position.
     */
    private final ScheduleEPGFragment_Base.OnTimePositionChanged mTimeChangedListener = new ScheduleEPGFragment_Base.OnTimePositionChanged() {
        @Override
        public void onTimePositionChanged(final int position) {
            mTimePosition = position;
        }
    };
}
