// Stand-in for the Tapjoy SDK (not served here): keeps and logs what the plug-in hands it.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class Tapjoy {
	public static Map<String, String> remoteNotification;

	public static String deviceToken;

	public static void setReceiveRemoteNotification(Context context, Map<String, String> data) {
		remoteNotification = data;
		Log.i("Tapjoy", "remote notification " + data);
	}

	public static void setDeviceToken(String token) {
		deviceToken = token;
		Log.i("Tapjoy", "device token " + token);
	}
}
