package com.garlavo.media.core;

/**
 * A thread whose loop runs while {@link #isRunning()}; {@link #stopAndWait()} ends the loop and
 * waits for the thread.
 */
public class ThreadEx extends Thread {

    private volatile boolean mRunning = false;

    @Override
    public synchronized void start() {
        mRunning = true;
        super.start();
    }

    public boolean isRunning() {
        return mRunning;
    }

    public void stopAndWait() {
        mRunning = false;
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
