/*
 * Stand-in for Urban Airship's com.urbanairship.push.PushMessage (push service SDK, not served by
 * any registry): a received push, read from its bundle.
 */
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
    public static final String EXTRA_TITLE = "com.urbanairship.title";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle;
    }

    public Bundle getPushBundle() {
        return pushBundle;
    }

    public String getAlert() {
        return pushBundle == null ? null : pushBundle.getString(EXTRA_ALERT);
    }

    public String getTitle() {
        return pushBundle == null ? null : pushBundle.getString(EXTRA_TITLE);
    }
}
