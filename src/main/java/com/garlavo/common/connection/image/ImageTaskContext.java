package com.garlavo.common.connection.image;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle of the image tasks of one screen. Their callbacks come while the context is started,
 * resumed and shown; otherwise they wait, in order, until it is. After destroy() the tasks get no
 * callbacks at all.
 */
public class ImageTaskContext {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> mPending = new ArrayList<Runnable>();
    private boolean mStarted;
    private boolean mResumed;
    private boolean mHidden;
    private boolean mDestroyed;

    /** Idempotent; also makes a destroyed context usable again. */
    public synchronized void create() {
        mDestroyed = false;
    }

    public void start() {
        synchronized (this) {
            mStarted = true;
        }
        flush();
    }

    public void resume() {
        synchronized (this) {
            mResumed = true;
        }
        flush();
    }

    public synchronized void pause() {
        mResumed = false;
    }

    public synchronized void stop() {
        mStarted = false;
    }

    public synchronized void hide() {
        mHidden = true;
    }

    public void show() {
        synchronized (this) {
            mHidden = false;
        }
        flush();
    }

    public synchronized void destroy() {
        mDestroyed = true;
        mStarted = false;
        mResumed = false;
        mPending.clear();
    }

    synchronized boolean isDestroyed() {
        return mDestroyed;
    }

    /** Posts the callback work to the main thread, or keeps it until the context is active. */
    void post(final Runnable work) {
        synchronized (this) {
            if (mDestroyed) {
                return;
            }
            if (!isActive()) {
                mPending.add(work);
                return;
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (ImageTaskContext.this) {
                    if (mDestroyed) {
                        return;
                    }
                    if (!isActive()) {
                        mPending.add(work);
                        return;
                    }
                }
                work.run();
            }
        });
    }

    private boolean isActive() {
        return mStarted && mResumed && !mHidden;
    }

    private void flush() {
        List<Runnable> pending;
        synchronized (this) {
            if (mDestroyed || !isActive()) {
                return;
            }
            pending = new ArrayList<Runnable>(mPending);
            mPending.clear();
        }
        for (Runnable work : pending) {
            post(work);
        }
    }
}
