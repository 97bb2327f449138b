/*
 * Checks that AirshipManager.enablePushNotification reads the stored notification preference and
 * matches it in every push flag, in location updates and in the N_ALL tag, first with the
 * preference on and then off.
 */
package com.garlavo.android.sporttv.application.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garlavo.android.sporttv.util.SharedPreferceUtil;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Push settings: one preference drives the push flags, location updates and tags. */
@RunWith(RobolectricTestRunner.class)
public class AirshipManagerTest {

    @Test
    public void pushFollowsTheNotificationPreference() {
        // Runs the main looper's pending tasks before the push manager is read.
        shadowOf(Looper.getMainLooper()).idle();
        PushManager push = UAirship.shared().getPushManager();

        SharedPreferceUtil.setNotifacation(true);
        AirshipManager.enablePushNotification();
        assertTrue(push.isPushEnabled());
        assertTrue(push.getUserNotificationsEnabled());
        assertTrue(push.isSoundEnabled());
        assertTrue(push.isVibrateEnabled());
        assertTrue(UAirship.shared().getLocationManager().isLocationUpdatesEnabled());
        // Turning on leaves exactly the N_ALL tag.
        assertEquals(Collections.singleton("N_ALL"), push.getTags());

        // Only the preference changes between the calls, so the second call must undo every flag
        // the first one set.
        SharedPreferceUtil.setNotifacation(false);
        AirshipManager.enablePushNotification();
        assertFalse(push.isPushEnabled());
        assertFalse(push.getUserNotificationsEnabled());
        assertFalse(push.isSoundEnabled());
        assertFalse(push.isVibrateEnabled());
        assertFalse(UAirship.shared().getLocationManager().isLocationUpdatesEnabled());
        // Turning off clears every tag.
        assertTrue(push.getTags().isEmpty());
    }
}
