package com.garlavo.android.sporttv.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garlavo.android.sporttv.AppHost;
import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.event.AccountEvent;
import com.garlavo.android.sporttv.event.DayEvent;
import com.garlavo.android.sporttv.manager.ScheduleManager;
import com.garlavo.android.sporttv.ui.activity.MainActivity;
import com.garlavo.android.sporttv.ui.widget.ScheduleView;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import de.greenrobot.event.EventBus;

/**
 * The tablet guide (Schedule tab): the day strip, the grid of every guide channel for the day
 * drawn from scheduleEPGFeedUrl and polled again, scrolling in time, the details popup of a cell
 * whose text is cut off, another day from the strip at the same time position.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class ScheduleTabletTest {

    private static final DateTimeFormatter FEED_DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    /** Every URL the app opens a connection to, in order. */
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private ProxySelector mProxySelector;
    private AppHost mHost;

    /**
     * The schedule manager is made once per process, at the end of the splash; a test JVM keeps
     * an earlier test's, with its loads in flight. This test's splash makes a fresh one.
     */
    @Before
    public void freshScheduleManager() throws Exception {
        AppHost.dropInstance(ScheduleManager.class);
    }

    @Before
    public void recordRequests() {
        mProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                mRequests.add(uri.toString());
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void restore() {
        ProxySelector.setDefault(mProxySelector);
    }

    @Test
    public void gridOfAllGuideChannelsForTheDayPicked() throws Exception {
        mHost = new AppHost();
        MainActivity main = mHost.toMainScreen();
        ((RadioGroup) main.findViewById(R.id.main_tabs)).getChildAt(2).performClick();
        mHost.run(1000);
        LocalDate today = LocalDate.now(ZoneId.of("Europe/Lisbon"));

        // The strip marks and selects today's entry.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.schedule_title)).getChildAt(0);
        int todayEntry = markedEntry(strip);
        assertTrue(strip.getChildAt(todayEntry).isSelected());
        assertEquals(1, selectedEntries(strip));

        // Scrolled in time to 2:00, the grid shows the guide channels' programmes row by row.
        View grid = main.findViewById(R.id.schedule_epg_view);
        dragBy(grid, grid.getScrollX() - 600);
        assertEquals(600, grid.getScrollX());
        List<String> cells = waitForCells(grid, "Golo a Golo");
        int previous = -1;
        for (String programme : new String[]{"Golo a Golo", "Sport TV 2 News", "Premier League: Arsenal x", "Liga: Sporting x Porto"}) {
            String[] found = find(cells, programme);
            assertTrue(cells.toString(), Integer.parseInt(found[1]) > previous);
            previous = Integer.parseInt(found[1]);
        }
        assertEquals(1, count(mRequests, "/feeds/schedule/" + today.format(FEED_DATE) + ".json"));

        // The manager polls the day's feed again after schedulePollInterval.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        for (int i = 0; i < 300 && count(mRequests, "/feeds/schedule/" + today.format(FEED_DATE)) < 2; i++) {
            mHost.run(100);
        }
        assertEquals(2, count(mRequests, "/feeds/schedule/" + today.format(FEED_DATE)));

        // A cut-off cell opens the programme's details; a cell whose text fits opens nothing.
        // (Each tap follows a drawing of the grid as it stands.)
        Fragment epg = main.getSupportFragmentManager().findFragmentById(R.id.main_content)
                .getChildFragmentManager().findFragmentById(R.id.schedule_epg_fragment_container);
        tap(grid, find(drawn(grid), "Highlights of the day."));
        mHost.run(500);
        assertNull(epg.getChildFragmentManager().findFragmentByTag("EPG dialog"));
        cells = drawn(grid);
        String[] cut = find(cells, "...");
        assertEquals(cells.toString(), find(cells, "Golo a Golo")[0], cut[0]);
        tap(grid, cut);
        mHost.run(500);
        DialogFragment details = (DialogFragment) epg.getChildFragmentManager().findFragmentByTag("EPG dialog");
        assertNotNull(details);
        View popup = details.getDialog().findViewById(R.id.item_schedule_container);
        assertEquals("The goals of the week from the league, the cup and the European nights, with every save and the talk in the studio.",
                ((TextView) popup.findViewById(R.id.item_schedule_ed)).getText().toString());
        assertEquals("Golo a Golo", ((TextView) popup.findViewById(R.id.item_schedule_e)).getText().toString());
        assertEquals("02:00", ((TextView) popup.findViewById(R.id.item_schedule_time)).getText().toString());
        details.dismiss();

        // The day before, from the strip (past a month's title on the 1st): its feed, its mark,
        // the same time position.
        int yesterday = todayEntry - 1;
        if (strip.getChildAt(yesterday).findViewById(R.id.description).getVisibility() != View.VISIBLE) {
            yesterday--;
        }
        strip.getChildAt(yesterday).performClick();
        mHost.run(1000);
        assertEquals(yesterday, markedEntry(strip));
        assertTrue(strip.getChildAt(yesterday).isSelected());
        grid = main.findViewById(R.id.schedule_epg_view);
        waitForCells(grid, "Golo a Golo");
        assertEquals(600, grid.getScrollX());
        assertEquals(1, count(mRequests, "/feeds/schedule/" + today.minusDays(1).format(FEED_DATE) + ".json"));
    }

    @Test
    public void gridKeepsStripGuideChannelsRowLinesAndShortCellDetails() throws Exception {
        mHost = new AppHost();
        MainActivity main = mHost.toMainScreen();
        ((RadioGroup) main.findViewById(R.id.main_tabs)).getChildAt(2).performClick();
        mHost.run(1000);
        ScheduleEPGFragment_Base epg = (ScheduleEPGFragment_Base) main.getSupportFragmentManager().findFragmentById(R.id.main_content)
                .getChildFragmentManager().findFragmentById(R.id.schedule_epg_fragment_container);
        ScheduleView grid = (ScheduleView) main.findViewById(R.id.schedule_epg_view);
        dragBy(grid, grid.getScrollX());
        waitForCells(grid, "Golo a Golo");

        // A day change keeps the strip's entries; the channel list posted again after an account
        // change keeps the grid to the guide channels.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.schedule_title)).getChildAt(0);
        int entries = strip.getChildCount();
        DayEvent day = new DayEvent();
        day.currentDay = ScheduleManager.getInstance().getCurrentDay();
        EventBus.getDefault().post(day);
        EventBus.getDefault().post(new AccountEvent());
        AppHost.idle();
        assertEquals(entries, strip.getChildCount());
        assertEquals(4, epg.getChannelsCount());

        // Row lines without column bars: the rows are still underlined.
        grid.setDividerWidth(0);
        assertTrue(rowLines(grid) > 0);

        // The programme of five minutes at 23:55 shows its first letter: a tap opens its details.
        dragBy(grid, -8000);
        tap(grid, find(waitForCells(grid, "Z."), "Z."));
        mHost.run(500);
        assertNotNull(epg.getChildFragmentManager().findFragmentByTag("EPG dialog"));
    }

    /** How many one-pixel-high lines the view draws. */
    private static int rowLines(View view) {
        final int[] lines = {0};
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                lines[0] += bottom - top == 1 && right - left > 1 ? 1 : 0;
            }

            @Override
            public void drawRect(Rect r, Paint paint) {
                drawRect(r.left, r.top, r.right, r.bottom, paint);
            }
        };
        view.draw(canvas);
        return lines[0];
    }

    /** The strip entry whose marker is shown. */
    private static int markedEntry(ViewGroup strip) {
        int marked = -1;
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (strip.getChildAt(i).findViewById(R.id.director).getVisibility() == View.VISIBLE) {
                assertEquals(-1, marked);
                marked = i;
            }
        }
        return marked;
    }

    private static int selectedEntries(ViewGroup strip) {
        int selected = 0;
        for (int i = 0; i < strip.getChildCount(); i++) {
            selected += strip.getChildAt(i).isSelected() ? 1 : 0;
        }
        return selected;
    }

    /** Draws the grid as the screen would until a text appears; returns what it drew. */
    private List<String> waitForCells(View grid, String text) {
        List<String> cells = null;
        for (int i = 0; i < 150; i++) {
            cells = drawn(grid);
            for (String cell : cells) {
                if (cell.contains(text)) {
                    return cells;
                }
            }
            mHost.run(200);
        }
        throw new AssertionError(text + " not drawn: " + cells);
    }

    private static String[] find(List<String> cells, String text) {
        for (String cell : cells) {
            if (cell.contains(text)) {
                return cell.split(" ", 3);
            }
        }
        throw new AssertionError(text + " not drawn: " + cells);
    }

    private static int count(List<String> list, String part) {
        int count = 0;
        synchronized (list) {
            for (String item : list) {
                count += item.contains(part) ? 1 : 0;
            }
        }
        return count;
    }

    /** Each text the view draws, as "x y text" in view coordinates. */
    private static List<String> drawn(View view) {
        final List<String> out = new ArrayList<String>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            private void text(CharSequence text, float x, float y) {
                float[] point = {x, y};
                getMatrix().mapPoints(point);
                out.add((int) point[0] + " " + (int) point[1] + " " + text);
            }

            @Override
            public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                text(new String(text, index, count), x, y);
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                text(text, x, y);
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                text(text.subSequence(start, end), x, y);
            }
        };
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        return out;
    }

    /** Drags the view's content by dx pixels to the right (negative: to the left), slowly. */
    private void dragBy(View view, int dx) {
        while (dx != 0) {
            int step = Math.max(-1000, Math.min(1000, dx));
            float from = step > 0 ? 200 : 1200;
            long down = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, 300, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_MOVE, from + step / 2f, 300, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_MOVE, from + step, 300, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP, from + step, 300, 0));
            dx -= step;
        }
        AppHost.idle();
    }

    /** Taps just right of and above where a text was drawn. */
    private void tap(View view, String[] drawn) {
        float x = Integer.parseInt(drawn[0]) + 5;
        float y = Integer.parseInt(drawn[1]) - 5;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle();
    }
}
