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

import com.garlavo.android.sporttv.application.SportTVApplication;
import com.garlavo.android.sporttv.application.manager.AirshipManager;
import com.garlavo.android.sporttv.ui.activity.DeeplinkActivity;
import com.garlavo.android.sporttv.ui.activity.SplashActivity;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.NotificationFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Push: the factory the application installs on start. */
@RunWith(RobolectricTestRunner.class)
public class CustomNotificationFactoryTest {

    /**
     * Robolectric gives each test a new application but keeps statics: Airship is set up once per
     * JVM, and its ready callback is lost when an earlier test ended before idling its looper. So
     * Airship takes off afresh here, as the application does on start.
     */
    @Before
    public void takeOffAfresh() throws Exception {
        for (Field field : new Field[] { AirshipManager.class.getDeclaredField("sInstance"), UAirship.class.getDeclaredField("sharedAirship") }) {
            field.setAccessible(true);
            field.set(null, null);
        }
        AirshipManager.createInstance((SportTVApplication) RuntimeEnvironment.getApplication());
    }

    private NotificationFactory installedFactory() {
        // Airship reports ready on the main looper, and AirshipManager then installs the factory.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationFactory factory = UAirship.shared().getPushManager().getNotificationFactory();
        assertTrue(factory instanceof CustomNotificationFactory);
        return factory;
    }

    @Test
    public void notificationOpensThePushDeeplinkInTheApp() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString(PushMessage.EXTRA_ALERT, "The match starts now");
        bundle.putString("deeplink", "sporttv://live/1");

        Notification notification = installedFactory().createNotification(new PushMessage(bundle), 1);

        // The user taps it: the system starts the activity that takes the link, which hands it on.
        notification.contentIntent.send();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("sporttv://live/1"), intent.getData());
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(DeeplinkActivity.class.getName(), target.activityInfo.name);
        Robolectric.buildActivity(DeeplinkActivity.class, intent.setClassName(target.activityInfo.packageName, target.activityInfo.name)).setup();
        Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(Uri.parse("sporttv://live/1"), forwarded.getData());
    }

    @Test
    public void noNotificationForAPushWithoutBundleOrAlert() {
        assertNull(installedFactory().createNotification(new PushMessage(null), 1));
        Bundle linkOnly = new Bundle();
        linkOnly.putString("deeplink", "sporttv://live/1");
        assertNull(installedFactory().createNotification(new PushMessage(linkOnly), 1));
    }
}
