package ralrarex.android.plugin.notification;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 通知の内容: 本文と「@名前 値」のパラメータを読み分ける。
 */
public final class NotificationContents {
	/** "@system": "off" when the message has none. */
	public String System;
	public String title;
	public String text;
	public boolean sound;
	public boolean vibrate;
	public boolean light;
	public boolean multiline;
	public int level;
	public int id;

	/**
	 * @param message 本文とパラメータ
	 * @param json 付加データ (FCMMessageService has already appended it to the message)
	 */
	public NotificationContents(Context context, String message, String json) {
		// Each "@name" at the start or after white space opens a parameter whose value runs to the
		// next one; what comes before the first is the text.
		String[] parts = message.split("(^|\\s+)@(?=\\w+\\s)");
		text = parts[0].trim();
		Map<String, String> params = new HashMap<String, String>();
		for(int i = 1; i < parts.length; i++) {
			String[] pair = parts[i].split("\\s+", 2);
			// The first occurrence wins.
			params.putIfAbsent(pair[0], pair[1].trim());
		}
		System = params.getOrDefault("system", "off");
		title = params.getOrDefault("title", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
		sound = "on".equals(params.get("sound"));
		vibrate = "on".equals(params.get("vibrate"));
		light = "on".equals(params.get("light"));
		multiline = "on".equals(params.get("multiline"));
		level = Integer.parseInt(params.getOrDefault("level", "0"));
		id = Integer.parseInt(params.getOrDefault("id", "0"));
	}
}
