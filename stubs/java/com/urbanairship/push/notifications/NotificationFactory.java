/*
 * Stand-in for Urban Airship's com.urbanairship.push.notifications.NotificationFactory (push
 * service SDK, not served by any registry): builds the notification shown for a push.
 */
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.urbanairship.push.PushMessage;

public class NotificationFactory {

    private final Context context;
    private int color;
    private int smallIconId;
    private int largeIcon;

    public NotificationFactory(Context context) {
        this.context = context.getApplicationContext();
        smallIconId = context.getApplicationInfo().icon;
    }

    public Context getContext() {
        return context;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setSmallIconId(int smallIconId) {
        this.smallIconId = smallIconId;
    }

    public void setLargeIcon(int largeIcon) {
        this.largeIcon = largeIcon;
    }

    /**
     * A notification with the message's title (the app's name when it has none) and alert text,
     * or null for a message without an alert.
     */
    public Notification createNotification(PushMessage message, int notificationId) {
        String alert = message.getAlert();
        if (TextUtils.isEmpty(alert)) {
            return null;
        }
        String title = message.getTitle();
        if (TextUtils.isEmpty(title)) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(alert)
                .setTicker(alert)
                .setStyle(new Notification.BigTextStyle().bigText(alert))
                .setAutoCancel(true)
                .setSmallIcon(smallIconId)
                .setColor(color);
        if (largeIcon != 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), largeIcon);
            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
            }
        }
        return builder.build();
    }
}
