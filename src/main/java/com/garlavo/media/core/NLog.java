package com.garlavo.media.core;

import com.garlavo.media.control.MediaLog;

/**
 * Debug log of the player core, written through the application's media logger.
 */
public final class NLog {

    private NLog() {
    }

    public static void d(String tag, String msg) {
        if (MediaLog.isLoggingEnabled()) {
            MediaLog.d(tag, msg);
        }
    }
}
