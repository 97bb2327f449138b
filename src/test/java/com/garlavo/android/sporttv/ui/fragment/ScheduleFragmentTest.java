package com.garlavo.android.sporttv.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garlavo.android.sporttv.AppHost;
import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.bean.channels.Channel;
import com.garlavo.android.sporttv.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The phone guide (Schedule tab): one channel's programmes for one day from epgFeedUrl, another
 * channel from the channel popup, another day from the date list, pull down to refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleFragmentTest {

    private AppHost mHost;
    private View mRoot;

    @Test
    public void guideFollowsTheChannelAndDayPicked() throws Exception {
        mHost = new AppHost();
        MainActivity main = mHost.toMainScreen();
        ((RadioGroup) main.findViewById(R.id.main_tabs)).getChildAt(2).performClick();
        mHost.run(500);
        ScheduleFragment schedule = (ScheduleFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        mRoot = schedule.getView();

        // Today's guide of the first channel, with the programme on air marked.
        List<String> rows = waitForRows("SPORT TV 1", true);
        assertEquals(rows.toString(), 1, count(rows, "|eye"));

        // Another channel from the popup, which leaves out the channel shown.
        mRoot.findViewById(R.id.channels_spinner_block).performClick();
        mHost.run(500);
        ChannelsSpinnerFragment popup = (ChannelsSpinnerFragment) schedule.getChildFragmentManager().findFragmentByTag("channel spinner");
        ListView channels = (ListView) popup.getDialog().findViewById(R.id.channels_list);
        int third = -1;
        for (int i = 0; i < channels.getCount(); i++) {
            if ("3".equals(((Channel) channels.getItemAtPosition(i)).getId())) {
                third = i;
            }
        }
        channels.performItemClick(channels.getChildAt(third), third, third);
        rows = waitForRows("SPORT TV 3", true);
        assertEquals(rows.toString(), 0, count(rows, "SPORT TV 2"));

        // The day before, from the date list: nothing on air, programmes of the last hours offer replay.
        mRoot.findViewById(R.id.comp_date_spinner).performClick();
        mHost.run(300);
        ListView days = (ListView) mRoot.findViewById(R.id.comp_date_list_view);
        days.performItemClick(days.getChildAt(2), 2, 2);
        rows = waitForRows("SPORT TV 3", false);
        assertEquals(days.getItemAtPosition(2), ((TextView) mRoot.findViewById(R.id.comp_date_selected_tips)).getText().toString());
        assertTrue(rows.toString(), count(rows, "|replay") > 0);

        // Pull down: the refresh indicator shows, the same guide is fetched again, the indicator goes.
        View list = mRoot.findViewById(R.id.comp_list);
        float[] ys = {20, 60, 200, 400, 600, 600};
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, action, 100, ys[i], 0));
        }
        assertTrue(progressShown(list));
        for (int i = 0; i < 300 && progressShown(list); i++) {
            mHost.run(100);
        }
        assertTrue(!progressShown(list));
        assertEquals(rows, rows());
    }

    /** Lets the app run until the guide's rows name that channel and show a live programme or none. */
    private List<String> waitForRows(String channel, boolean live) {
        List<String> rows = null;
        for (int i = 0; i < 300; i++) {
            mHost.run(100);
            rows = rows();
            if (count(rows, channel) > 0 && (count(rows, "|eye") > 0) == live) {
                return rows;
            }
        }
        throw new AssertionError("guide of " + channel + (live ? " today" : " another day") + " not shown: " + rows);
    }

    /** Each programme row as the list draws it: time|t|e|ed, then |eye and |replay when shown. */
    private List<String> rows() {
        ListView list = (ListView) mRoot.findViewById(android.R.id.list);
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            String text = "";
            for (int id : new int[]{R.id.item_schedule_program_time, R.id.item_schedule_above_des, R.id.item_schedule_middle_des, R.id.item_schedule_bellow_des}) {
                text += ((TextView) row.findViewById(id)).getText() + "|";
            }
            rows.add(text + (row.findViewById(R.id.director_eye).getVisibility() == View.VISIBLE ? "|eye" : "")
                    + (row.findViewById(R.id.iv_replay).getVisibility() == View.VISIBLE ? "|replay" : ""));
        }
        return rows;
    }

    private static int count(List<String> rows, String part) {
        int count = 0;
        for (String row : rows) {
            count += row.contains(part) ? 1 : 0;
        }
        return count;
    }

    private static boolean progressShown(View view) {
        if (view instanceof ProgressBar && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (progressShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
