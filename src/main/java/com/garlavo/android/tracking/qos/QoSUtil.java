package com.garlavo.android.tracking.qos;

import android.content.Context;

import java.util.UUID;

/**
 * Helpers of the QoS tracker.
 */
public final class QoSUtil {

    private static String sSessionID;

    private QoSUtil() {
    }

    /**
     * The id of the app session, the same for every event of this process.
     *
     * @param renew {@code true} to start a new session id
     */
    public static synchronized String getSessionID(Context context, boolean renew) {
        if (renew || null == sSessionID) {
            sSessionID = UUID.randomUUID().toString();
        }
        return sSessionID;
    }
}
