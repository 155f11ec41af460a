/*
 * Posts a notification from the message in the intent's "src" extra. NotificationContents parses
 * the text and its @ parameters, the channel is created if it is absent, and tapping the
 * notification opens the same intent. The parsed id is both the notification id and the
 * PendingIntent request code, so a later message with the same id replaces the earlier
 * notification; sound, vibrate and light flags are OR-ed into one defaults mask.
 */
package ralrarex.android.plugin.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import ralrarex.android.plugin.Utility;

/**
 * 通知を表示する
 */
public final class NotificationReceiver {
	/**
	 * 通知を表示する。
	 * @param intent 開くアクティビティ; its extra "src" is the message
	 */
	public static void processNotification(Context context, Intent intent) {
		NotificationContents nc = new NotificationContents(context, intent.getStringExtra("src"), null);
		Utility.CreateNotificationChannelIfNeeded(context);
		Notification.Builder builder = new Notification.Builder(context, Utility.CHANNEL_ID)
			.setSmallIcon(android.R.drawable.stat_notify_chat)
			.setContentTitle(nc.title)
			.setContentText(nc.text)
			.setDefaults((nc.sound ? Notification.DEFAULT_SOUND : 0) | (nc.vibrate ? Notification.DEFAULT_VIBRATE : 0) | (nc.light ? Notification.DEFAULT_LIGHTS : 0))
			.setPriority(nc.level)
			.setAutoCancel(true)
			.setContentIntent(PendingIntent.getActivity(context, nc.id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		if(nc.multiline) {
			builder.setStyle(new Notification.BigTextStyle().bigText(nc.text));
		}
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(nc.id, builder.build());
	}
}
