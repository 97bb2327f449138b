/*
 * Builds push notifications with a gray accent color and the app's small and large icons. When the
 * push bundle carries a non-empty "deeplink" string, it also replaces the notification's tap
 * action with one that opens that URI as an activity. It returns null when the message or its
 * bundle is missing.
 */
package com.garlavo.android.sporttv.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.garlavo.android.sporttv.R;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.NotificationFactory;

public class CustomNotificationFactory extends NotificationFactory {

    public CustomNotificationFactory(Context context) {
        super(context);
    }

    @Override
    public Notification createNotification(PushMessage message, int notificationId) {
        Notification notification = null;
        if (message != null && message.getPushBundle() != null) {
            // Color and icons are set on the factory before the base class builds the
            // notification, so they apply to the one it returns.
            setColor(Color.GRAY);
            setSmallIconId(R.drawable.ic_notification);
            setLargeIcon(R.drawable.ic_notification_large);
            notification = super.createNotification(message, notificationId);
            String deeplink = message.getPushBundle().getString("deeplink");
            if (notification != null && !TextUtils.isEmpty(deeplink)) {
                UAirship.shared();
                Context context = UAirship.getApplicationContext();
                Intent intent = new Intent();
                // No component is set, so the URI in the data field decides which activity is
                // resolved.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setData(Uri.parse(deeplink));
                // Request code 0 with FLAG_CANCEL_CURRENT cancels any existing matching
                // PendingIntent and creates a fresh one, so the tap action carries this intent.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                notification.contentIntent = contentIntent;
            }
        }
        return notification;
    }
}
