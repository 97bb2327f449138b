/*
 * Configures Urban Airship push for the app and keeps its push settings in line with the user's
 * notification preference. createInstance starts the SDK once; when the SDK reports ready, the
 * callback installs a styled notification factory, applies the preference and turns on location
 * updates. enablePushNotification and sendTagsToServer can be called again later to re-apply the
 * preference, but they need the SDK ready because they use UAirship.shared(). A predicate is also
 * defined that reroutes push-opened deep links to a manual run.
 */
package com.garlavo.android.sporttv.application.manager;

import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.application.SportTVApplication;
import com.garlavo.android.sporttv.push.CustomNotificationFactory;
import com.garlavo.android.sporttv.util.SharedPreferceUtil;
import com.urbanairship.UAirship;
import com.urbanairship.actions.ActionArguments;
import com.urbanairship.actions.ActionRegistry;
import com.urbanairship.actions.ActionRunRequest;
import com.urbanairship.push.PushManager;

import java.util.LinkedHashSet;

public class AirshipManager {
    public static final String TAG = "AirshipManager";

    private static AirshipManager sInstance;
    private static SportTVApplication sportTVApplication;

    private AirshipManager() {

    }

    public static void createInstance(SportTVApplication instance) {
        // The application reference is replaced on every call, but the SDK is configured only on
        // the first.
        sportTVApplication = instance;
        if (sInstance == null) {
            sInstance = new AirshipManager();
            configAirship();
        }
    }

    public static AirshipManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Please create an instance first.");
        }
        return sInstance;
    }

    private static void configAirship() {
        UAirship.takeOff(sportTVApplication, new UAirship.OnReadyCallback() {
            @Override
            public void onAirshipReady(UAirship airship) {
                CustomNotificationFactory customNotificationFactory = new CustomNotificationFactory(sportTVApplication);
                customNotificationFactory.setColor(ContextCompat.getColor(sportTVApplication.getApplicationContext(),R.color.textColorPrimary));
                customNotificationFactory.setSmallIconId(R.drawable.ic_notification);
                customNotificationFactory.setLargeIcon(R.drawable.ic_notification_large);
                airship.getPushManager().setNotificationFactory(customNotificationFactory);

                enablePushNotification();

                // These run after enablePushNotification, so location updates end up enabled, with
                // background use allowed, whatever the notification preference.
                UAirship.shared().getLocationManager().setLocationUpdatesEnabled(true);
                UAirship.shared().getLocationManager().setBackgroundLocationAllowed(true);
            }
        });
    }

    public static void enablePushNotification() {
        // One flag drives sound, vibration, push, user-visible notifications and location updates
        // together; a null preference counts as off.
        boolean isEnablePushNotification = isEnablePushNotification();
        PushManager pushManager = UAirship.shared().getPushManager();
        pushManager.setSoundEnabled(isEnablePushNotification);
        pushManager.setVibrateEnabled(isEnablePushNotification);
        pushManager.setPushEnabled(isEnablePushNotification);
        pushManager.setUserNotificationsEnabled(isEnablePushNotification);
        UAirship.shared().getLocationManager().setLocationUpdatesEnabled(isEnablePushNotification);

        sendTagsToServer();

        Log.d(TAG, "apid=" + UAirship.shared().getPushManager().getChannelId());
    }

    private static  boolean isEnablePushNotification() {
        return (SharedPreferceUtil.IsNotifacation() != null && SharedPreferceUtil.IsNotifacation()) ? true : false;
    }

    /**
     * Synchronized on the class, so concurrent calls build and send their tag sets one at a time.
     */
    public synchronized static void sendTagsToServer() {
        // The whole set goes to setTags: with notifications on it holds only N_ALL, otherwise it
        // is empty.
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        if (SharedPreferceUtil.IsNotifacation() != null && SharedPreferceUtil.IsNotifacation()) {
            tags.add("N_ALL");
        }
        UAirship.shared().getPushManager().setTags(tags);

        Log.v(TAG, "airship tags : " + tags.toString());
    }

    private static void setDeepLinkPredicate() {
        ActionRegistry.Entry deepLinkActionEntry = UAirship.shared().getActionRegistry().getEntry("deep_link_action");
        // Installs the predicate below on the deep_link_action registry entry.
        deepLinkActionEntry.setPredicate(rejectDeepLinkPushOpenedPredicate);
    }

    private static void openDeepLink(String uri) {
        // situation 0: manual invocation
        ActionRunRequest.createRequest("deep_link_action")
                .setSituation(0)
                .setValue(uri)
                .run();
    }

    private static ActionRegistry.Predicate rejectDeepLinkPushOpenedPredicate = new ActionRegistry.Predicate() {
        @Override
        public boolean apply(ActionArguments arguments) {
            // situation 2: push opened
            if (2 == arguments.getSituation()) {
                // A push-opened deep link (situation 2) is rejected here and run again as a manual
                // request (situation 0) with the same URI, which this predicate accepts; every
                // other situation passes.
                Uri lpURL = Uri.parse(arguments.getValue().getString());

                openDeepLink(lpURL.toString());

                return false;
            }
            return true;
        }
    };
}
