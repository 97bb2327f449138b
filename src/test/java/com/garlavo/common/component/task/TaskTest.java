/*
 * Exercises the task framework under Robolectric: background work, exception-to-error mapping,
 * delivery gated by a TaskContext's lifecycle, and timed refresh. Callbacks append to the static
 * LOG. Tests clear it first and poll it with await, or call settle before asserting that nothing
 * more arrived.
 */
package com.garlavo.common.component.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.framework.fragment.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaskTest {

    /**
     * Static so the nested task classes, which hold no reference to the test instance, can write
     * to it.
     */
    private static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());

    private static boolean onMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Polls until LOG holds the given number of entries or five seconds pass. Each pass idles the
     * main looper so posted deliveries run, then sleeps so workers progress. A timeout returns
     * quietly and leaves the next assertion to fail.
     */
    private static void await(int entries) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (LOG.size() < entries && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Gives anything that should not come a chance to arrive. */
    private static void settle() throws InterruptedException {
        // The sleep lets background work finish and the idle runs whatever it posted, so a later
        // size check would see a stray delivery.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fragment that starts its tasks in onActivityCreated, before its contexts are resumed. */
    public static class TaskFragment extends BaseFragment {

        /**
         * Three modes each throw a different exception and any other mode, here "empty", returns
         * null, so each task takes one delivery path.
         */
        class Load extends BaseTask<String> {
            private final String mode;

            Load(String mode) {
                this.mode = mode;
            }

            @Override
            protected String doInBackground() throws NotFoundException, ConnectionException {
                if ("notFound".equals(mode)) {
                    throw new NotFoundException("none");
                } else if ("connection".equals(mode)) {
                    throw new ConnectionException("down");
                } else if ("crash".equals(mode)) {
                    throw new IllegalStateException("bug");
                }
                return null;
            }

            @Override
            protected void onError(TaskError error, boolean refreshing) {
                // Logs the mode, the mapped TaskError and whether the callback ran on the main
                // looper, which must be true for every task.
                LOG.add(mode + " " + error + " " + onMain());
            }

            @Override
            protected void onPostExecute(String result, boolean refreshing) {
                LOG.add(mode + " " + result + " " + onMain());
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            for (String mode : new String[]{"notFound", "connection", "crash", "empty"}) {
                new Load(mode).execute();
            }
        }
    }

    @Test
    public void exceptionsBecomeTaskErrorsAndANullResultIsPostedOnTheMainThread() throws Exception {
        LOG.clear();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(new TaskFragment(), "tasks").commitNow();
        await(4);
        Collections.sort(LOG);
        // LOG was sorted because the four tasks finish in any order. The mapping expected is
        // ConnectionException to CONNECTION_ERROR, IllegalStateException to UNKNOWN_ERROR and
        // NotFoundException to DATA_NOT_FOUND, with a null result passed to onPostExecute.
        assertEquals(Arrays.asList("connection CONNECTION_ERROR true", "crash UNKNOWN_ERROR true",
                "empty null true", "notFound DATA_NOT_FOUND true"), LOG);
    }

    /** Counts its runs; refreshable for the first three, and blocked on a latch when given one. */
    static class Counter extends Task<Integer> {
        /**
         * Incremented only as the last step of doInBackground, so it counts runs that reached the
         * end.
         */
        int runs;
        /**
         * Volatile because the test thread sets and clears it while a worker reads it; null lets a
         * run proceed at once.
         */
        volatile CountDownLatch gate;

        Counter(TaskContext context) {
            super(context);
        }

        @Override
        protected Integer doInBackground() {
            CountDownLatch latch = gate;
            if (latch != null) {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return ++runs;
        }

        @Override
        protected boolean validate(Integer result) {
            // Rejects the second run's result, which the tests then see as onError with
            // DATA_NOT_FOUND instead of onPostExecute.
            return result != 2;
        }

        @Override
        protected boolean refreshable(Integer result, TaskError error) {
            // Checked after each run: with runs at 1 or 2 refreshing continues, and after run 3 it
            // stops.
            return runs < 3;
        }

        @Override
        protected void onError(TaskError error, boolean refreshing) {
            LOG.add("error " + error + " " + refreshing);
        }

        @Override
        protected void onPostExecute(Integer result, boolean refreshing) {
            LOG.add(result + " " + refreshing);
        }
    }

    @Test
    public void pauseHoldsDeliveryAndDestroyDropsItButLeavesTheTaskReusable() throws Exception {
        LOG.clear();
        TaskContext context = new TaskContext();
        context.create();
        context.resume();
        Counter task = new Counter(context);
        task.gate = new CountDownLatch(1);
        task.execute();
        // The run is still blocked when the context pauses, so its result comes in while paused
        // and must be held until resume.
        context.pause();
        task.gate.countDown();
        settle();
        assertEquals(0, LOG.size());
        context.resume();
        await(1);
        task.gate = null;
        // This run returns 2, which validate rejects, giving "error DATA_NOT_FOUND false".
        task.execute();
        await(2);
        assertEquals(Arrays.asList("1 false", "error DATA_NOT_FOUND false"), LOG);

        task.gate = new CountDownLatch(1);
        task.execute();
        // Destroying the task while its run is blocked must drop the result. The later "3 false"
        // shows this run never reached the increment, and that the task can still execute.
        task.destroy();
        task.gate.countDown();
        settle();
        assertEquals(2, LOG.size());
        task.gate = null;
        task.execute();
        await(3);
        assertEquals("3 false", LOG.get(2));

        // After the context itself is destroyed, a new execute delivers nothing.
        context.destroy();
        task.execute();
        settle();
        assertEquals(3, LOG.size());
    }

    @Test
    public void refreshRerunsAtTheIntervalWhileRefreshable() throws Exception {
        LOG.clear();
        TaskContext context = new TaskContext();
        context.create();
        context.resume();
        Counter task = new Counter(context);
        task.refresh(1000);
        await(1);
        // idleFor advances the main looper clock; at 999 ms the next run is not yet due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        settle();
        assertEquals(1, LOG.size());
        // At 1000 ms run 2 starts. validate rejects it, so it is reported as an error with
        // refreshing true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        await(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        await(3);
        // Run 3 made refreshable false, so five more intervals add nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        settle();
        assertEquals(Arrays.asList("1 false", "error DATA_NOT_FOUND true", "3 true"), LOG);
    }
}
