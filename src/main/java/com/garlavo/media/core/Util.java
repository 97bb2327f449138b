package com.garlavo.media.core;

/**
 * Small helpers of the player core.
 */
public final class Util {

    private static final double EPSILON = 0.000001;

    private Util() {
    }

    public static boolean isDoubleEqual(double a, double b) {
        return Math.abs(a - b) < EPSILON;
    }

    /**
     * Sleeps the given milliseconds; an interrupt ends the sleep early and stays set.
     */
    public static void msleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Whether the 32-bit playback head went back from one reading to the next, which it only does
     * when it passes its int range.
     */
    public static boolean IsInt32WrapAround(long newFrames, long oldFrames) {
        return oldFrames > 0 && newFrames < oldFrames;
    }

    /**
     * @return the time in milliseconds that the frames play at the sample rate.
     */
    public static long ConvertFrame2Time(long frames, int sampleRate) {
        return frames * 1000 / sampleRate;
    }
}
