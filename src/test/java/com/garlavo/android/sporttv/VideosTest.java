/*
 * Drives the Videos tab of MainActivity under Robolectric and asserts on what is shown: the
 * category wheel, the breadcrumb, the tablet tips and the programme list. Each test calls
 * openVideos first and then alternates simulated input with until. The input is item clicks, touch
 * events dispatched straight to views, and the activity's back handler. until polls a condition
 * while the AppHost runs the app in 100 ms steps, and fails after 30 s. Failed loads come from
 * whileCategoriesCut, which swaps the default ProxySelector so that only the categories feed goes
 * to a local socket that closes every connection.
 */
package com.garlavo.android.sporttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garlavo.android.sporttv.ui.activity.MainActivity;
import com.garlavo.android.sporttv.ui.activity.STPlayerActivity;
import com.garlavo.android.sporttv.ui.player.STMediaRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Videos tab from the main screen against the stub server: the category tree, drilling
 * down and back, the geo-blocked category, pull to refresh and the next pages, a programme without
 * a stream, playing a programme and retrying a failed load.
 */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {

    /**
     * Hosts the app under test; reached is searched below for any STPlayerActivity, and waitFor
     * returns the started activity of a given class within a time limit.
     */
    private final AppHost host = new AppHost();
    /**
     * Set by openVideos and read by every helper, so a test that skips openVideos fails with a
     * NullPointerException on the first lookup.
     */
    private MainActivity main;

    /** Phone: down the tree through the wheel, the breadcrumb, the back key, geo and no-stream messages. */
    @Test
    public void phoneTreeDownAndBack() throws Exception {
        openVideos();
        // The root level lists exactly these three categories in this order; the later checks for
        // wheelNames().size() == 3 rely on that count meaning the wheel is back at the root.
        assertEquals(Arrays.asList("FUTEBOL", "MODALIDADES", "LA LIGA"), wheelNames());

        // LA LIGA is the geo-blocked category, and its failure message is searched for anywhere
        // under the window's decor view.
        tapWheel("LA LIGA");
        until(() -> shown(main.getWindow().getDecorView(), main.getString(R.string.COMMON_DIALOG_MESSAGE_PROGRAM_FAILEDGET)));
        assertNull("a geo-blocked category offers no retry", retryView());
        // Back from the message returns to the root: three categories and an empty breadcrumb.
        back();
        until(() -> wheelNames().size() == 3 && crumbs().isEmpty());

        tapWheel("MODALIDADES");
        until(() -> wheelNames().equals(Arrays.asList("BASQUETEBOL", "ANDEBOL")));
        tapWheel("ANDEBOL");
        // ANDEBOL holds one programme; programmes() reads 0 while the list is hidden, so this also
        // waits for the list to become visible.
        until(() -> programmes() == 1);
        assertEquals(Arrays.asList("MODALIDADES", "ANDEBOL"), crumbs());

        // Programme 112 has no stream: its message, and no player.
        tapProgramme(0);
        // ShadowToast keeps only the latest toast, so this passes while the no-stream toast is
        // still the last one shown.
        until(() -> main.getString(R.string.PROGRAM_DETAIL_NO_AVAILABLE).equals(ShadowToast.getTextOfLatestToast()));
        // Gives the app 300 ms in which a player could have been started before checking that none
        // was.
        host.run(300);
        assertTrue(host.reached.stream().noneMatch(a -> a instanceof STPlayerActivity));

        // Two back steps: first from the programme list to the parent level, keeping one crumb,
        // then to the root with none.
        back();
        until(() -> wheelNames().equals(Arrays.asList("BASQUETEBOL", "ANDEBOL")));
        assertEquals(Collections.singletonList("MODALIDADES"), crumbs());
        back();
        until(() -> wheelNames().size() == 3 && crumbs().isEmpty());
    }

    /** Phone: the next pages and pull to refresh, retry after a failed load, and playing a programme. */
    @Test
    public void phonePagesRetryAndPlay() throws Exception {
        openVideos();
        // Only inside this block does the categories feed fail, so tapping FUTEBOL ends at the
        // loading view's retry button; the retry below runs after the proxy is restored and loads.
        whileCategoriesCut(() -> {
            tapWheel("FUTEBOL");
            until(() -> retryView() != null);
        });
        assertTrue(shown(main.getWindow().getDecorView(), main.getString(R.string.NO_AVAILABLE_DATA)));
        retryView().performClick();
        // The first page holds 4 programmes, and the retry view goes away once it is in.
        until(() -> programmes() == 4 && retryView() == null);

        // Each upward pull at the end of the list asks for the next page: 4 rows grow to 8, then
        // to 9.
        pull(false);
        until(() -> programmes() == 8);
        pull(false);
        until(() -> programmes() == 9);
        // The third pull gets a fixed 1000 ms instead of a condition, because the expected result
        // is that the count does not change.
        pull(false);
        host.run(1000);
        assertEquals("past the last page nothing more loads", 9, programmes());
        // A downward pull at the top refreshes the list back to its first page of 4.
        pull(true);
        until(() -> programmes() == 4);

        tapProgramme(0);
        STPlayerActivity player = host.waitFor(STPlayerActivity.class, 30000);
        STMediaRequest request = (STMediaRequest) player.getIntent().getSerializableExtra(STPlayerActivity.PLAYER_KEY_VIDEOREQUEST);
        // Only the prefix is checked, so anything after the programme's path passes; the message
        // shows the actual source on failure.
        assertTrue(request.getDataSource(), request.getDataSource().startsWith("http://localhost:8765/streams/video/101/"));
        assertEquals("Porto x Benfica", request.getProgramDetail().getName());
    }

    /** Phone: a category whose load fails keeps the tapped name in the breadcrumb. */
    @Test
    public void phoneFailedLoadNamesTheTappedCategory() throws Exception {
        // MODALIDADES fails to load while the feed is cut, yet its name is already in the
        // breadcrumb.
        openVideos();
        whileCategoriesCut(() -> {
            tapWheel("MODALIDADES");
            until(() -> retryView() != null);
        });
        assertEquals(Collections.singletonList("MODALIDADES"), crumbs());
    }

    /** Runs the work while the category feed cannot be reached (its connections are cut), then it can again. */
    private void whileCategoriesCut(Runnable work) throws IOException {
        // Kept so that the finally block can restore it even when work throws.
        ProxySelector reachable = ProxySelector.getDefault();
        // Port 0 takes any free loopback port, with a backlog of 50; try-with-resources closes the
        // socket, which in turn ends the cutter thread.
        try (ServerSocket cut = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Accepts each connection and closes it at once, so a request sent through this proxy
            // gets no answer and fails; the loop returns when accept throws, as it does once the
            // socket is closed.
            Thread cutter = new Thread(() -> {
                while (true) {
                    try {
                        cut.accept().close();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            // As a daemon, the thread cannot keep the JVM alive if it is still blocked in accept.
            cutter.setDaemon(true);
            cutter.start();
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    // Only URIs whose path ends in categories.xml go through the cutting proxy;
                    // every other request is routed by the previous selector as before.
                    return uri.getPath().endsWith("categories.xml")
                            ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, cut.getLocalSocketAddress()))
                            : reachable.select(uri);
                }

                // The selector calls this to report a failed proxy connection, and the empty body
                // leaves the routing unchanged.
                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                }
            });
            // work runs on this thread, so every until inside it finishes before the proxy is
            // restored.
            work.run();
        } finally {
            ProxySelector.setDefault(reachable);
        }
    }

    /** Tablet: down the tree, back through a breadcrumb tip, the back button and the back key; play. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletTreeTipsBackAndPlay() throws Exception {
        openVideos();
        // The title container is visible alongside a programme list and hidden with the wheel, so
        // the tablet checks wait on it together with the list or the wheel.
        View title = main.findViewById(R.id.comp_videos_title_container);
        tapWheel("MODALIDADES");
        until(() -> wheelNames().equals(Arrays.asList("BASQUETEBOL", "ANDEBOL")));
        assertEquals(Collections.singletonList("MODALIDADES"), crumbs());
        tapWheel("ANDEBOL");
        until(() -> programmes() == 1 && title.isShown());
        // On a tablet the path also appears as tips, one text view per level below the root.
        assertEquals(Arrays.asList("MODALIDADES", "ANDEBOL"), tips());

        // Tapping the MODALIDADES tip returns to that level: the wheel lists its children, the
        // title hides and one tip is left.
        find(main.findViewById(R.id.comp_videos_menu_tip), "MODALIDADES").performClick();
        until(() -> wheelNames().equals(Arrays.asList("BASQUETEBOL", "ANDEBOL")) && !title.isShown());
        assertEquals(Collections.singletonList("MODALIDADES"), tips());

        tapWheel("BASQUETEBOL");
        until(() -> programmes() == 2 && title.isShown());
        // The on-screen back button leaves BASQUETEBOL's list for its parent level; the back key
        // then goes on to the root.
        main.findViewById(R.id.comp_videos_back).performClick();
        until(() -> wheelNames().equals(Arrays.asList("BASQUETEBOL", "ANDEBOL")));
        back();
        until(() -> wheelNames().size() == 3 && tips().isEmpty() && crumbs().isEmpty());

        tapWheel("FUTEBOL");
        until(() -> programmes() == 4);
        // Row 1 is the second programme, whose stream is for 102.
        tapProgramme(1);
        STPlayerActivity player = host.waitFor(STPlayerActivity.class, 30000);
        STMediaRequest request = (STMediaRequest) player.getIntent().getSerializableExtra(STPlayerActivity.PLAYER_KEY_VIDEOREQUEST);
        assertTrue(request.getDataSource(), request.getDataSource().startsWith("http://localhost:8765/streams/video/102/"));
    }

    private void openVideos() throws Exception {
        main = host.toMainScreen();
        ((RadioGroup) main.findViewById(R.id.main_tabs)).getChildAt(1).performClick();
        until(() -> wheelNames().size() == 3);
    }

    /** The back key, as the system hands it to the activity. */
    private void back() {
        // Calls the activity's handler directly instead of sending a key event, then gives the app
        // 100 ms.
        main.onBackPressed();
        host.run(100);
    }

    private ListView wheel() {
        return (ListView) main.findViewById(R.id.videos_category_list);
    }

    /**
     * Reads the label of each child view, which covers only the rows currently laid out, not every
     * adapter item; an empty list means the wheel is missing or hidden, so a condition comparing
     * names also waits for it to be visible.
     */
    private List<String> wheelNames() {
        List<String> names = new ArrayList<>();
        ListView wheel = wheel();
        if (wheel != null && wheel.isShown()) {
            for (int i = 0; i < wheel.getChildCount(); i++) {
                names.add(((TextView) wheel.getChildAt(i).findViewById(R.id.videos_wheel_text)).getText().toString());
            }
        }
        return names;
    }

    private void tapWheel(String name) {
        ListView wheel = wheel();
        // The position is the name's index among the laid-out rows, so the name must be visible;
        // it is passed as both the position and the id of the click.
        int position = wheelNames().indexOf(name);
        wheel.performItemClick(wheel.getChildAt(position), position, position);
    }

    /**
     * The breadcrumb row's children are read as one text per level below the root.
     */
    private List<String> crumbs() {
        return texts(main.findViewById(R.id.comp_videos_Menu));
    }

    private List<String> tips() {
        return texts(main.findViewById(R.id.comp_videos_menu_tip));
    }

    /**
     * Every child of the row must be a TextView, or the cast throws ClassCastException.
     */
    private static List<String> texts(View row) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            texts.add(((TextView) ((ViewGroup) row).getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private PullToRefreshBase<?> programmeList() {
        return (PullToRefreshBase<?>) main.findViewById(R.id.comp_videos_displayview);
    }

    /** Programme rows the user sees (0 while the list is hidden). */
    private int programmes() {
        // Subtracts the header and footer views, because a ListView with them counts them through
        // its wrapping adapter; for example, 6 adapter items with 1 header and 1 footer give 4
        // rows.
        PullToRefreshBase<?> list = programmeList();
        return list.isShown() ? ((ListView) list.getRefreshableView()).getAdapter().getCount()
                - ((ListView) list.getRefreshableView()).getHeaderViewsCount()
                - ((ListView) list.getRefreshableView()).getFooterViewsCount() : 0;
    }

    /** A finger tap on the programme row at that adapter position. */
    private void tapProgramme(int position) {
        ListView rows = (ListView) programmeList().getRefreshableView();
        // Turns the adapter position into a child index: headers come first among the list's
        // children, and child 0 is the first visible position. For example, position 0 with 1
        // header, shown from the top, is child 1.
        View row = rows.getChildAt(position + rows.getHeaderViewsCount() - rows.getFirstVisiblePosition());
        // A down and then an up at the row's centre, dispatched straight to the row so that its
        // own touch handling treats it as a tap.
        touch(row, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, row.getHeight() / 2f);
        touch(row, MotionEvent.ACTION_UP, row.getWidth() / 2f, row.getHeight() / 2f);
    }

    /** A finger pull down at the start of the programme list, or up at its end. */
    private void pull(boolean down) {
        PullToRefreshBase<?> list = programmeList();
        ListView rows = (ListView) list.getRefreshableView();
        // Scrolls to the first row for a pull down, or to the last row before the footers for a
        // pull up, so the list sits at the end the drag starts from.
        rows.setSelection(down ? 0 : rows.getCount() - 1 - rows.getFooterViewsCount());
        // Lets the scroll settle before the touches begin.
        host.run(200);
        float x = list.getWidth() / 2f;
        // Starts near the top for a pull down and near the bottom for a pull up.
        float y = down ? list.getHeight() * 0.2f : list.getHeight() * 0.8f;
        int direction = down ? 1 : -1;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Four moves 100 px apart, then the up 400 px from the start. For example, a pull down in
        // an 800 px tall list starts at y = 160, moves to 260, 360, 460 and 560, and lifts at 560.
        for (int step = 1; step <= 4; step++) {
            touch(list, MotionEvent.ACTION_MOVE, x, y + direction * step * 100);
        }
        touch(list, MotionEvent.ACTION_UP, x, y + direction * 400);
        host.run(100);
    }

    private static void touch(View view, int action, float x, float y) {
        // Each event gets the current uptime as both its down time and event time, with meta state
        // 0.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycled once dispatched, because MotionEvent.obtain takes events from a shared pool.
        event.recycle();
    }

    /** The loading view's retry button, when the user can see it. */
    private View retryView() {
        View loading = main.findViewById(R.id.comp_videos_loading);
        // The retry control is the first shown ImageView under the loading view that has a click
        // listener; the result is null while the loading view or the button is hidden.
        return findShown((ViewGroup) loading, v -> v instanceof ImageView && v.hasOnClickListeners());
    }

    private static boolean shown(View root, String text) {
        return find(root, text) != null;
    }

    /** The shown text view with that text. */
    private static View find(View root, String text) {
        return findShown(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /**
     * A depth-first search that prunes subtrees that are not shown; isShown is false when the view
     * or any ancestor is not visible, so a hit is on screen. The first match in child order wins.
     */
    private static View findShown(View view, Predicate<View> match) {
        if (!view.isShown()) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findShown(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void until(BooleanSupplier condition) {
        // The limit is 30 s of wall-clock time; a condition that is already true returns without
        // running the host at all.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached in 30 s");
            }
            host.run(100);
        }
    }
}
