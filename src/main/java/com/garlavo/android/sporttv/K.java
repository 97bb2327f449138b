/*
 * Extra keys grouped as enums implementing ExtraKey, one set for schedule day and position, one
 * for alert details.
 */
package com.garlavo.android.sporttv;

import com.garlavo.common.application.extra.ExtraKey;

@SuppressWarnings("Unused")
public final class K {

    public enum SCHEDULE implements ExtraKey {
        DAY,
        POSITION
    }

    public enum ALERT implements ExtraKey {
        CHANNEL,
        START_TIME,
        ALERT_MESSAGE,
        NOTIFICATION
    }

}
