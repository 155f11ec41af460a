/*
 * Static helpers for the plug-in: they log permission and activity results passed in from the
 * activity, create one high-importance notification channel named after the app label, and read
 * the debuggable flag, language and package name. The overloads without arguments use
 * UnityPlayer.currentActivity, so they work only after Unity has set it.
 */
package ralrarex.android.plugin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import ralrarex.android.plugin.util.Log;

/**
 * プラグインの共通処理
 */
public final class Utility {
	/** The channel that the plug-in's notifications are posted on. */
	public static final String CHANNEL_ID = "ralrarex.notification";

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.info("[onRequestPermissionsResult] requestCode:" + requestCode + " permissions:" + Arrays.toString(permissions) + " grantResults:" + Arrays.toString(grantResults));
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.info("[onActivityResult] requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
	}

	public static void CreateNotificationChannelIfNeeded() {
		CreateNotificationChannelIfNeeded(UnityPlayer.currentActivity);
	}

	/**
	 * 通知チャンネルが無ければ作成する。
	 */
	public static void CreateNotificationChannelIfNeeded(Context context) {
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The lookup means repeated calls create the channel only once, so several starts still
		// leave a single channel.
		if(manager.getNotificationChannel(CHANNEL_ID) == null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_HIGH));
		}
	}

	public static boolean isDebug() {
		return isDebug(UnityPlayer.currentActivity);
	}

	public static boolean isDebug(Context context) {
		// FLAG_DEBUGGABLE is one bit of ApplicationInfo.flags, so the masked value is nonzero only
		// in debuggable builds.
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static String getLanguage(Context context) {
		// Takes the first locale in the device's list and returns its language code, such as "en".
		return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
	}

	public static String getPackageName() {
		return UnityPlayer.currentActivity.getPackageName();
	}
}
