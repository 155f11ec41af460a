/*
 * Receives Firebase Cloud Messaging data messages and device tokens. A message with a "message"
 * key is turned into NotificationContents. When its System value is "off", default options are
 * appended to the text and it is passed to NotificationReceiver. Every other message, including
 * one that throws while being handled, is handed to Tapjoy. New tokens are saved in preferences
 * and passed to Tapjoy.
 */
package ralrarex.android.plugin.notification;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tapjoy.Tapjoy;
import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.Vector;

import ralrarex.android.plugin.Config;
import ralrarex.android.plugin.Utility;
import ralrarex.android.plugin.io.Preference;
import ralrarex.android.plugin.util.Log;

public class FCMMessageService extends FirebaseMessagingService {
	//Firebase Cloud Messaging
	
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Context context = this.getApplicationContext();
		// The debug flag and language are refreshed from the context on every message, before
		// anything is logged.
		Config.PRINT = Utility.isDebug(context);
		Config.LANGUAGE = Utility.getLanguage(context);
		
		Log.info("[FCMMessageService] onMessageReceived");
		boolean forTapjoy = true;
		if(remoteMessage == null) {
			Log.info("[FCMMessageService] remoteMessage is null.");
			return;
		}
		Map<String,String> data = remoteMessage.getData();
		try {
			String message = data.get("message");
			String json = data.get("payload");
			if(message != null) {
				String title = data.get("title");
				String sound = data.get("sound");
				String loginfo = "通知を受信 ";
				if(title != null) {
					loginfo = loginfo + "[" + title + "]";
				}
				loginfo = loginfo + "[" + message + "]";
				if(json != null) {
					loginfo = loginfo + "[" + json + "]";
				}
				Log.info(loginfo);
				// The payload is folded into the message text and json is nulled, so
				// NotificationContents gets one string and no separate payload.
				if(json != null) {
					message = message + json;
					json = null;
				}
				NotificationContents nc = new NotificationContents(context, message, json);
				if(nc.System.equals("off")) {
					Vector<String[]> params = new Vector<String[]>();
					// A blank or whitespace-only title adds no @title option.
					if(title != null && title.trim().length() > 0) {
						params.add(new String[] {"@title", title.trim()});
					}
					if(sound != null) {
						// Only "true" (trimmed, in any case) turns sound, vibration and light on;
						// any other value turns all three off.
						String state = sound.trim().equalsIgnoreCase("true") ? "on" : "off";
						params.add(new String[] {"@sound", state});
						params.add(new String[] {"@vibrate", state});
						params.add(new String[] {"@light", state});
					}
					params.add(new String[] {"@multiline", "on"});
					params.add(new String[] {"@back", "off"});
					params.add(new String[] {"@level", "2"});
					params.add(new String[] {"@id", "1000"});
					// A default is appended only when its key doesn't already appear in the text;
					// e.g. "Hi @level 1" keeps level 1 and gains " @multiline on @back off @id
					// 1000".
					for(int i = 0; i < params.size(); i++) {
						String[] expr = params.elementAt(i);
						if(message.contains(expr[0]) == false) {
							message = message + " " + expr[0] + " " + expr[1];
						}
					}
					Intent intent = new Intent(context, Class.forName("main.Main"));
					intent.putExtra("src", message);
					NotificationReceiver.processNotification(context, intent);
					// Reached only if nothing above threw, so a failure such as a missing
					// main.Main class still sends the data to Tapjoy.
					forTapjoy = false;
				}
			}
		} catch(Exception ex) {if(Config.PRINT) ex.printStackTrace();};
		if(forTapjoy) {
			Tapjoy.setReceiveRemoteNotification(context, data);
		}	
	}
	
	@Override
	public void onNewToken(String regId) {
		Log.info("[FCMMessageService] onNewToken (token: " + regId + ")");
		super.onNewToken(regId);
		// Uses the Unity activity rather than the service context to write the preference.
		Context context = UnityPlayer.currentActivity;
    	// Storage failures are silently ignored, and Tapjoy is still given the token.
    	try {
    		Preference.put(context, "_registration_id", regId.getBytes());
    		Log.info("登録 ID を受信 " + regId);
    	} catch(Exception ex) {}
    	Tapjoy.setDeviceToken(regId);
	}
	
	
}
