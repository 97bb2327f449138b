package com.garlavo.android.sporttv.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.NotificationFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push (job 13): the factory the application installs on start. */
@RunWith(RobolectricTestRunner.class)
public class CustomNotificationFactoryTest {

    private NotificationFactory installedFactory() {
        // Airship reports ready on the main looper, and AirshipManager then installs the factory.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationFactory factory = UAirship.shared().getPushManager().getNotificationFactory();
        assertTrue(factory instanceof CustomNotificationFactory);
        return factory;
    }

    @Test
    public void notificationOpensThePushDeeplinkInTheApp() {
        Bundle bundle = new Bundle();
        bundle.putString(PushMessage.EXTRA_ALERT, "The match starts now");
        bundle.putString("deeplink", "sporttv://live/1");

        Notification notification = installedFactory().createNotification(new PushMessage(bundle), 1);

        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Uri.parse("sporttv://live/1"), intent.getData());
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals("com.garlavo.android.sporttv.ui.activity.DeeplinkActivity", target.activityInfo.name);
    }

    @Test
    public void noNotificationForAPushWithoutBundle() {
        assertNull(installedFactory().createNotification(new PushMessage(null), 1));
    }
}
