package com.garlavo.common.component.task;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lifecycle of a group of {@link Task}s, driven by their owner (a fragment): main-thread work of
 * the tasks runs only while the context is resumed; until then (before the first resume, while
 * paused) it is queued in order and run on resume. destroy() destroys every task of the context
 * and drops what is queued.
 */
public class TaskContext {

    private static final int STATE_NEW = 0;
    private static final int STATE_CREATED = 1;
    private static final int STATE_RESUMED = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_DESTROYED = 4;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> mPending = new ArrayList<Runnable>();
    private final Set<Task<?>> mTasks = new HashSet<Task<?>>();
    private int mState = STATE_NEW;

    /** Idempotent; also makes a destroyed context usable again. */
    public synchronized void create() {
        if (mState == STATE_NEW || mState == STATE_DESTROYED) {
            mState = STATE_CREATED;
        }
    }

    public void resume() {
        List<Runnable> pending;
        synchronized (this) {
            if (mState == STATE_DESTROYED) {
                return;
            }
            mState = STATE_RESUMED;
            pending = new ArrayList<Runnable>(mPending);
            mPending.clear();
        }
        for (Runnable runnable : pending) {
            mHandler.post(guard(runnable));
        }
    }

    public synchronized void pause() {
        if (mState != STATE_DESTROYED) {
            mState = STATE_PAUSED;
        }
    }

    public void destroy() {
        List<Task<?>> tasks;
        synchronized (this) {
            mState = STATE_DESTROYED;
            mPending.clear();
            tasks = new ArrayList<Task<?>>(mTasks);
            mTasks.clear();
        }
        for (Task<?> task : tasks) {
            task.destroy();
        }
    }

    synchronized void add(Task<?> task) {
        mTasks.add(task);
    }

    synchronized void remove(Task<?> task) {
        mTasks.remove(task);
    }

    /**
     * Runs the work on the main thread: at once when called there while resumed, posted when
     * resumed, queued until resume otherwise; dropped when destroyed.
     */
    void run(Runnable work) {
        synchronized (this) {
            if (mState == STATE_DESTROYED) {
                return;
            }
            if (mState != STATE_RESUMED) {
                mPending.add(work);
                return;
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            mHandler.post(guard(work));
        }
    }

    /** Re-checks the state when a posted runnable comes up, as a pause may have come between. */
    private Runnable guard(final Runnable work) {
        return new Runnable() {
            @Override
            public void run() {
                synchronized (TaskContext.this) {
                    if (mState == STATE_DESTROYED) {
                        return;
                    }
                    if (mState != STATE_RESUMED) {
                        mPending.add(work);
                        return;
                    }
                }
                work.run();
            }
        };
    }
}
