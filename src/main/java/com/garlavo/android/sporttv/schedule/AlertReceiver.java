/*
 * Turns a reminder alarm into a notification: it reads the channel, start time and message from
 * the intent's extras, looks the reminder up in AlertManager and notifies only when it is still
 * stored, so a reminder removed after its alarm was set stays silent.
 */
package com.garlavo.android.sporttv.schedule;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.garlavo.android.sporttv.K;
import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.manager.AlertManager;
import com.garlavo.android.sporttv.schedule.AlertDatabase.Alert;
import com.garlavo.android.sporttv.ui.activity.LaunchDispatcherActivity;
import com.garlavo.common.application.extra.Extras;

/**
 * Receives the alarm that AlertManager sets before a programme starts and tells the user while
 * the reminder is still stored. A tap opens the app.
 */
public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String channel = intent.getStringExtra(Extras.key(K.ALERT.CHANNEL));
		long startTime = intent.getLongExtra(Extras.key(K.ALERT.START_TIME), 0);
		String message = intent.getStringExtra(Extras.key(K.ALERT.ALERT_MESSAGE));
		// A missing start time extra reads as 0 and is looked up like any other time.
		Alert alert = AlertManager.getInstance().get(channel, startTime);
		if (alert != null) {
			Intent open = new Intent(context, LaunchDispatcherActivity.class);
			// The alert's hash code is both this request code and the notification id below, so
			// two alerts with equal hash codes replace each other's notification.
			PendingIntent tap = PendingIntent.getActivity(context, alert.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT);
			// Auto-cancel removes the notification once it is tapped.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_notification)
					.setContentTitle(context.getString(R.string.APP_NAME))
					.setContentText(message)
					.setContentIntent(tap)
					.setAutoCancel(true);
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(alert.hashCode(), builder.build());
		}
	}
}
