/*
 * Routes the media library's log calls to one logger held in a volatile static field, set by
 * setLogger. Each method copies the field to a local once, so a concurrent setLogger(null) between
 * the null check and the call cannot cause a NullPointerException.
 */
package com.garlavo.media.control;

/**
 * Log output of the media library, handed to the logger the application sets. Nothing is logged
 * without one.
 */
public final class MediaLog {

    public interface MediaLogger {
        boolean isEnabled();

        void i(String tag, CharSequence msg);

        void e(String tag, CharSequence msg);

        void d(String tag, CharSequence msg);
    }

    private static volatile MediaLogger sLogger;

    private MediaLog() {
    }

    public static void setLogger(MediaLogger logger) {
        sLogger = logger;
    }

    public static boolean isLoggingEnabled() {
        final MediaLogger logger = sLogger;
        return null != logger && logger.isEnabled();
    }

    /**
     * d, i and e forward whenever a logger is set, without asking isEnabled, so callers check
     * isLoggingEnabled first to skip building messages.
     */
    public static void d(String tag, CharSequence msg) {
        final MediaLogger logger = sLogger;
        if (null != logger) {
            logger.d(tag, msg);
        }
    }

    public static void i(String tag, CharSequence msg) {
        final MediaLogger logger = sLogger;
        if (null != logger) {
            logger.i(tag, msg);
        }
    }

    public static void e(String tag, CharSequence msg) {
        final MediaLogger logger = sLogger;
        if (null != logger) {
            logger.e(tag, msg);
        }
    }
}
