package com.garlavo.common.component.task;

import android.os.Handler;
import android.os.Looper;

import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.exception.ParserException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background work bound to a {@link TaskContext}. onPreExecute, onError and onPostExecute run on
 * the main thread, doInBackground on a worker thread. A thrown exception becomes a
 * {@link TaskError}; any other result, null included, reaches onPostExecute unless validate()
 * refuses it. destroy() cancels the current run and drops its callbacks; the task can be
 * executed again afterwards.
 */
public abstract class Task<Result> {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Task #" + mCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    private final TaskContext mTaskContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Identifies the current run; destroy() and a new start move it on, so old runs fall silent. */
    private final AtomicInteger mRun = new AtomicInteger();
    private volatile long mRefreshInterval;
    private volatile Future<?> mFuture;

    public Task(TaskContext taskContext) {
        mTaskContext = taskContext;
    }

    /** Main thread. Returning false cancels this run. */
    protected boolean onPreExecute(boolean refreshing) {
        return true;
    }

    /** Worker thread. */
    protected abstract Result doInBackground() throws NotFoundException, ConnectionException, ParserException;

    /** Main thread. */
    protected void onError(TaskError error, boolean refreshing) {
    }

    /** Main thread. */
    protected void onPostExecute(Result result, boolean refreshing) {
    }

    /** Worker thread, after doInBackground; false turns the result into DATA_NOT_FOUND. */
    protected boolean validate(Result result) {
        return true;
    }

    /** Main thread, after each run started by refresh(); true schedules the next run. */
    protected boolean refreshable(Result result, TaskError error) {
        return false;
    }

    /** Runs the task once; a run still going on is dropped first. Callable from any thread. */
    public void execute() {
        start(0);
    }

    /**
     * Runs the task now, then again every intervalMillis (counted from the end of each run, with
     * refreshing true) as long as refreshable() allows. A new call restarts.
     */
    public void refresh(long intervalMillis) {
        start(intervalMillis);
    }

    /** Cancels the current run and any scheduled refresh; no callback of it comes any more. */
    public void destroy() {
        mRun.incrementAndGet();
        mHandler.removeCallbacksAndMessages(null);
        Future<?> future = mFuture;
        if (future != null) {
            future.cancel(true);
            mFuture = null;
        }
        mTaskContext.remove(this);
    }

    private void start(long intervalMillis) {
        destroy();
        mRefreshInterval = intervalMillis;
        mTaskContext.add(this);
        cycle(mRun.get(), false);
    }

    private void cycle(final int run, final boolean refreshing) {
        mTaskContext.run(new Runnable() {
            @Override
            public void run() {
                if (run != mRun.get() || !onPreExecute(refreshing)) {
                    return;
                }
                mFuture = EXECUTOR.submit(new Runnable() {
                    @Override
                    public void run() {
                        background(run, refreshing);
                    }
                });
            }
        });
    }

    private void background(final int run, final boolean refreshing) {
        Result result = null;
        TaskError error = null;
        try {
            result = doInBackground();
            if (!validate(result)) {
                error = TaskError.DATA_NOT_FOUND;
            }
        } catch (ConnectionException e) {
            error = TaskError.CONNECTION_ERROR;
        } catch (NotFoundException e) {
            error = TaskError.DATA_NOT_FOUND;
        } catch (ParserException e) {
            error = TaskError.PARSER_ERROR;
        } catch (Exception e) {
            error = TaskError.UNKNOWN_ERROR;
        }
        if (run != mRun.get()) {
            return;
        }
        final Result finalResult = result;
        final TaskError finalError = error;
        mTaskContext.run(new Runnable() {
            @Override
            public void run() {
                if (run != mRun.get()) {
                    return;
                }
                if (finalError != null) {
                    onError(finalError, refreshing);
                } else {
                    onPostExecute(finalResult, refreshing);
                }
                if (run != mRun.get()) {
                    // A callback destroyed or restarted the task.
                    return;
                }
                if (mRefreshInterval > 0 && refreshable(finalResult, finalError)) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cycle(run, true);
                        }
                    }, mRefreshInterval);
                } else {
                    mTaskContext.remove(Task.this);
                }
            }
        });
    }
}
